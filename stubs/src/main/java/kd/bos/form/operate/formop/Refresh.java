/* Stand-in for the platform's list refresh operation. */
package kd.bos.form.operate.formop;

public class Refresh {
}

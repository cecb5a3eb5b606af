/* Stand-in for the platform's new operation. */
package kd.bos.form.operate;

public class New {
}

/* Stand-in for the platform's delete operation. */
package kd.bos.entity.operate;

public class Delete {
}

/* Stand-in for the platform's operation that runs only the plug-ins, under its operation key. */
package kd.bos.entity.operate;

public class Donothing {

    private final String operateKey;

    public Donothing(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}

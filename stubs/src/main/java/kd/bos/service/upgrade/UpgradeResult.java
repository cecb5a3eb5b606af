/* Stand-in for the platform's upgrade result. */
package kd.bos.service.upgrade;

public class UpgradeResult {

    private final boolean success;

    public UpgradeResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}

/* Stand-in for the workflow engine's suspension states. */
package kd.bos.workflow.engine.impl.persistence.entity.management;

public enum ManagementConstants {
    ACTIVE(1), SUSPENDED(2);

    private final Integer stateCode;

    ManagementConstants(Integer stateCode) {
        this.stateCode = stateCode;
    }

    public Integer getStateCode() {
        return stateCode;
    }
}

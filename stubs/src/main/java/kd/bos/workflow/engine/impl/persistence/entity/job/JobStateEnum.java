/* Stand-in for the workflow engine's job states, as the job table t_wf_job holds them. */
package kd.bos.workflow.engine.impl.persistence.entity.job;

public enum JobStateEnum {
    CREATED("created"), FINISHED("finished"), FAILED("failed");

    private final String number;

    JobStateEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

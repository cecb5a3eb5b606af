/* Stand-in for the workflow engine's job (wf_job, table t_wf_job), over a DynamicObject. */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface JobEntity extends Entity {

    default String getJobHandlerType() { return getDynamicObject().getString("jobHandlerType"); }
    default String getJobHandlerConfiguration() { return getDynamicObject().getString("jobHandlerConfiguration"); }
    default Long getRootJobId() { return (Long) getDynamicObject().get("rootJobId"); }
    default String getState() { return getDynamicObject().getString("state"); }
    default boolean isSuccess() { return getDynamicObject().getBoolean("success"); }
    default String getExceptionMessage() { return getDynamicObject().getString("exceptionMessage"); }
}

/*
 * Views one sync-row DynamicObject; each accessor reads or writes one of its fields by name.
 */
package kd.bos.workflow.task.entity;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * One to-do sync row: the to-do, its channel, its sync state and its retries.
 */
public interface TaskJobEntity extends Entity {

    enum TodoState {
        UNTREATED, DEALSUCCESS, DEALFAIL
    }

    default Integer getRetryCount() { return (Integer) getDynamicObject().get("retryCount"); }
    default void setRetryCount(Integer value) { getDynamicObject().set("retryCount", value); }
    default void setRootJobId(Long value) { getDynamicObject().set("rootJobId", value); }
    default void setTraceId(String value) { getDynamicObject().set("traceId", value); }
    default void setTodoState(String value) { getDynamicObject().set("todoState", value); }
    default void setExceptionMessage(String value) { getDynamicObject().set("exceptionMessage", value); }
}

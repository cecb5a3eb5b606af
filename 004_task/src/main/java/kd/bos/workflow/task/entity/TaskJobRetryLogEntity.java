/*
 * Describes one retry log entry through setters only; each stores its value under the named field
 * of the wrapped object. The tests show the channel log id holding the fid of the sync row that
 * was retried.
 */
package kd.bos.workflow.task.entity;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * One retry of a to-do sync row (its channel log id).
 */
public interface TaskJobRetryLogEntity extends Entity {

    default void setChannelLogId(Long value) { getDynamicObject().set("channelLogId", value); }
    default void setOperator(ILocaleString value) { getDynamicObject().set("operator", value); }
    default void setRetryDate(Date value) { getDynamicObject().set("retryDate", value); }
    default void setResult(String value) { getDynamicObject().set("result", value); }
    default void setTraceId(String value) { getDynamicObject().set("traceId", value); }
}

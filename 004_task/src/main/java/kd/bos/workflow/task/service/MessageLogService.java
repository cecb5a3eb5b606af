/*
 * Declares the to-do sync operations: sync a row from a job, queue hand retries, read rows by id,
 * and insert a row for a to-do that was sent without a job.
 */
package kd.bos.workflow.task.service;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

/**
 * The to-do sync ("task job") service of the task centre.
 */
public interface MessageLogService {

    void createOrUpdateTaskJobFromEntity(Entity entity);

    <T extends Entity> List<T> retryTaskJobByIds(List<Long> taskJobIds);

    <T extends Entity> List<T> getTaskJobsByIds(List<Long> ids, String fields);

    void insertTaskJob(MessageContext ctx, ToDoInfo model, String channelNumber, String todoState);
}

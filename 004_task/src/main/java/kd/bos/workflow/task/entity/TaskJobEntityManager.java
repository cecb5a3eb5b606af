/*
 * Creates, loads and saves sync rows as DynamicObjects of the task-job entity, handing each back
 * wrapped in a lambda as a TaskJobEntity. A new row is built by create, filled by
 * copyFromJobEntity or packageTaskJobEntity, and written by insert; update saves a loaded row
 * again. Rows are looked up either by root job id, giving one row or null, or by a list of ids
 * with chosen fields.
 */
package kd.bos.workflow.task.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

/**
 * Reads and writes the to-do sync rows.
 */
public class TaskJobEntityManager {

    public TaskJobEntity create() {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(EntityNumberConstant.getTaskJobEntityNumber());
        // The lambda supplies getDynamicObject, so the returned entity views this new object;
        // nothing is stored until insert or update.
        return () -> object;
    }

    public TaskJobEntity getTaskJobByRootJobId(Long rootJobId) {
        // Yields null when no row carries this root job id.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(EntityNumberConstant.getTaskJobEntityNumber(), null,
            new QFilter[] {new QFilter("rootJobId", "=", rootJobId)});
        return object == null ? null : () -> object;
    }

    public List<TaskJobEntity> getTaskJobsByIds(List<Long> ids, String fields) {
        List<TaskJobEntity> taskJobs = new ArrayList<>();
        for (DynamicObject object : BusinessDataServiceHelper.load(EntityNumberConstant.getTaskJobEntityNumber(), fields,
            new QFilter[] {new QFilter("id", "in", ids)})) {
            taskJobs.add(() -> object);
        }
        return taskJobs;
    }

    public TaskJobEntity copyFromJobEntity(JobEntity jobEntity) {
        TaskJobEntity taskJobEntity = create();
        // Only the handler type and configuration are copied; root job id, state and the to-do
        // fields are not set here.
        taskJobEntity.getDynamicObject().set("jobHandlerType", jobEntity.getJobHandlerType());
        taskJobEntity.getDynamicObject().set("jobHandlerConfiguration", jobEntity.getJobHandlerConfiguration());
        return taskJobEntity;
    }

    /**
     * Fills in the to-do's and its context's data, the channel and the sync state, with no retries yet.
     */
    public void packageTaskJobEntity(TaskJobEntity taskJobEntity, CommandContext commandContext,
        MessageContext ctx, ToDoInfo model, String channel, String todoState) {
        DynamicObject object = taskJobEntity.getDynamicObject();
        object.set("processInstanceId", ctx.getProcessInstanceId());
        object.set("taskId", ctx.getTaskId());
        object.set("businessKey", ctx.getBusinessKey());
        object.set("title", model.getTitle());
        // User ids are stored as JSON text, for example [5].
        object.set("userIds", SerializationUtils.toJsonString(model.getUserIds()));
        object.set("modelState", String.valueOf(model.getState()));
        object.set("channel", channel);
        taskJobEntity.setTodoState(todoState);
        // Every call starts the retry count at 0, so packaging an existing row would reset its
        // count.
        taskJobEntity.setRetryCount(0);
    }

    public void insert(TaskJobEntity taskJobEntity) {
        SaveServiceHelper.save(new DynamicObject[] {taskJobEntity.getDynamicObject()});
    }

    public void update(TaskJobEntity taskJobEntity) {
        SaveServiceHelper.save(new DynamicObject[] {taskJobEntity.getDynamicObject()});
    }
}

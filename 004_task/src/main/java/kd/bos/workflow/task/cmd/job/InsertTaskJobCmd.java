/*
 * Writes one to-do sync row for a to-do that went out without a job. It creates an empty row,
 * stamps the current request's trace id on it, has the manager copy in the context, to-do, channel
 * and state, and then saves it. No root job id or handler configuration is set, so a later hand
 * retry skips the row.
 */
package kd.bos.workflow.task.cmd.job;

import kd.bos.context.RequestContext;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.task.entity.TaskJobEntity;
import kd.bos.workflow.task.entity.TaskJobEntityManager;

/**
 * Inserts the sync row of a to-do sent without a job.
 */
public class InsertTaskJobCmd implements Command<Void> {

    private MessageContext ctx;
    private ToDoInfo model;
    private String channelNumber;
    private String todoState;

    public InsertTaskJobCmd(MessageContext ctx, ToDoInfo model, String channelNumber, String todoState) {
        this.ctx = ctx;
        this.model = model;
        this.channelNumber = channelNumber;
        this.todoState = todoState;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        TaskJobEntityManager taskJobEntityManager = (TaskJobEntityManager) commandContext
                .getEntityManager(TaskJobEntityManager.class);
        TaskJobEntity taskJobEntity = taskJobEntityManager.create();
        taskJobEntity.setTraceId(RequestContext.get().getTraceId());
        // Packaging must come before insert, because insert saves the row exactly as it stands;
        // packaging leaves the trace id set above untouched.
        taskJobEntityManager.packageTaskJobEntity(taskJobEntity, commandContext, ctx, model, channelNumber, todoState);
        taskJobEntityManager.insert(taskJobEntity);
        return null;
    }
}

/*
 * Exposes task-job operations by wrapping each request in a command object and running it through
 * the inherited commandExecutor, returning whatever the command yields. The methods share no state
 * of their own, and none of them depends on another having been called first.
 */
package kd.bos.workflow.task.service.impl;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.ServiceImpl;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.task.cmd.job.CreateOrUpdateTaskJobFromEntityCmd;
import kd.bos.workflow.task.cmd.job.InsertTaskJobCmd;
import kd.bos.workflow.task.cmd.job.RetryTaskJobByIdsCmd;
import kd.bos.workflow.task.cmd.job.TaskJobsByIdsCmd;
import kd.bos.workflow.task.service.MessageLogService;

public class MessageLogServiceImpl extends ServiceImpl implements MessageLogService {

    private static Log logger = LogFactory.getLog(MessageLogServiceImpl.class);

    /**
     * The configuration goes to ServiceImpl, which supplies the commandExecutor field that every
     * method below relies on.
     */
    public MessageLogServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    public void createOrUpdateTaskJobFromEntity(Entity entity) {
        commandExecutor.execute(new CreateOrUpdateTaskJobFromEntityCmd(entity));
    }

    @Override
    public <T extends Entity> List<T> retryTaskJobByIds(List<Long> taskJobIds) {
        // T is chosen by the caller's assignment and is not checked here, so the list elements
        // take whatever type the command produces.
        return commandExecutor.execute(new RetryTaskJobByIdsCmd<T>(taskJobIds));
    }

    @Override
    public <T extends Entity> List<T> getTaskJobsByIds(List<Long> ids, String fields) {
        // The ids and the fields string are passed to the command unchanged.
        return commandExecutor.execute(new TaskJobsByIdsCmd<T>(ids, fields));
    }

    public void insertTaskJob(MessageContext ctx, ToDoInfo model, String channelNumber,
        String todoState) {
        commandExecutor.execute(new InsertTaskJobCmd(ctx, model, channelNumber, todoState));
    }
}

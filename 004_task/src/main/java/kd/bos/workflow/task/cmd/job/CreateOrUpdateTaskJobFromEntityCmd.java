package kd.bos.workflow.task.cmd.job;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadTruck;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.task.entity.TaskJobEntity;
import kd.bos.workflow.task.entity.TaskJobEntityManager;
import kd.bos.workflow.task.entity.TaskJobRetryLogEntity;
import kd.bos.workflow.task.entity.TaskJobRetryLogEntityImpl;
import kd.bos.workflow.task.entity.TaskJobRetryLogEntityManager;

/**
 * 根据异步待办作业创建或更新待办消息同步表数据
 */
public class CreateOrUpdateTaskJobFromEntityCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = -8205191735752830826L;
    protected static Log log = LogFactory.getLog(CreateOrUpdateTaskJobFromEntityCmd.class);
    //nocode标识，对查询做区分；
    public static final String NOCODE = "nocode";

    /**
     * The job passed in; execute casts it to JobEntity.
     */
    private Entity entity;

    public CreateOrUpdateTaskJobFromEntityCmd(Entity entity) {
        this.entity = entity;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        JobEntity jobEntity = (JobEntity) entity;
        // The handler type is compared ignoring case; any other job type returns without touching
        // the sync table.
        if (!"async-todo".equalsIgnoreCase(jobEntity.getJobHandlerType())) {
            return null;
        }
        String configuration = jobEntity.getJobHandlerConfiguration();
        // An empty configuration yields an empty map, and an empty map ends the command here.
        Map<String, Object> context = restoreContext(configuration);
        if (WfUtils.isEmptyForMap(context)) {
            return null;
        }
        String jsonModel = (String) context.get("model");
        ToDoInfo model = SerializationUtils.fromJsonString(jsonModel, ToDoInfo.class);
        // 只处理新建、更新、删除、删除并重建
        if (!(ToDoInfo.State.NEW.equals(model.getState()) //
                || ToDoInfo.State.DEAL.equals(model.getState()) //
                || ToDoInfo.State.DELETE.equals(model.getState()) //
                || ToDoInfo.State.DELETEANDCREATE.equals(model.getState())))
            return null;

        // service and the message context are used only on the insert path, where
        // packageTaskJobEntity fills the new row from them.
        String service = (String) context.get("service");
        String jsonContext = (String) context.get("context");
        MessageContext msgContext = SerializationUtils.fromJsonString(jsonContext, MessageContext.class);
        String separateStorageKey = (String) context.get("separateStorageKey");
        log.info("CreateOrUpdateTaskJobFromEntityCmd separateStorageKey: " + separateStorageKey);
        try {
            // nocode标识放入线程上下文，执行结束后在finally中移除
            if (NOCODE.equalsIgnoreCase(separateStorageKey)) {
                // The marker is put inside the try so the finally block removes it on every exit.
                // The finally block repeats the same check, so only a marker set here is removed.
                ThreadTruck.put("separateStorageKey", NOCODE);
            }

            TaskJobEntityManager taskJobEntityManager = (TaskJobEntityManager) commandContext
                    .getEntityManagerByEntityNumber(EntityNumberConstant.getTaskJobEntityNumber());

            // When no manager is registered under the task-job entity number, the manager is
            // looked up by class instead.
            if (taskJobEntityManager == null) {
                taskJobEntityManager = (TaskJobEntityManager) commandContext
                        .getEntityManager(TaskJobEntityManager.class);
            }
            // A retry job with id 205 and root id 100 maps to the row for 100. A first job with an
            // empty root id uses its own id as the key.
            Long rootJobId = WfUtils.isEmpty(jobEntity.getRootJobId()) ? jobEntity.getId() : jobEntity.getRootJobId();
            log.info("CreateOrUpdateTaskJobFromEntityCmd rootJobId: " + rootJobId);
            // 查询同步表数据
            TaskJobEntity taskJobEntity = taskJobEntityManager.getTaskJobByRootJobId(rootJobId);
            if (taskJobEntity == null) {
                log.info("CreateOrUpdateTaskJobFromEntityCmd insert");
                // The new row is copied from the job, stamped with the current trace id and root
                // id, and filled in with the UNTREATED state before the insert.
                taskJobEntity = taskJobEntityManager.copyFromJobEntity(jobEntity);
                taskJobEntity.setTraceId(RequestContext.get().getTraceId());
                taskJobEntity.setRootJobId(rootJobId);
                taskJobEntityManager.packageTaskJobEntity(taskJobEntity, commandContext, msgContext, model, service,
                        TaskJobEntity.TodoState.UNTREATED.name());
                // 同步表中新增数据
                taskJobEntityManager.insert(taskJobEntity);
                log.info("CreateOrUpdateTaskJobFromEntityCmd insert success");
                return null;
            }
            log.info("CreateOrUpdateTaskJobFromEntityCmd update taskJobId : " + taskJobEntity.getId());
            // 如果同步表中已存在数据，则更新
            if (!JobStateEnum.CREATED.getNumber().equalsIgnoreCase(jobEntity.getState())) {
                // 设置默认处理状态和日志
                // 设置异常日志、状态
                String exceptionMessage = "success";
                String traceId = RequestContext.get().getTraceId();
                String todoState = TaskJobEntity.TodoState.DEALSUCCESS.name();
                // 首次就执行成功，无需重试
                if (taskJobEntity.getRetryCount().intValue() == 0 && jobEntity.isSuccess()) {
                    taskJobEntity.setTraceId(RequestContext.get().getTraceId());
                    taskJobEntity.setTodoState(todoState);
                    taskJobEntity.setExceptionMessage(exceptionMessage);
                    taskJobEntityManager.update(taskJobEntity);
                }
                // 重试或者失败，更新重试次数，记录重试日志
                else {
                    // A failed job switches the row to DEALFAIL with the job's exception message.
                    // A success after earlier attempts keeps DEALSUCCESS and "success" but is
                    // still counted as a retry.
                    if (!jobEntity.isSuccess()) {
                        todoState = TaskJobEntity.TodoState.DEALFAIL.name();
                        exceptionMessage = jobEntity.getExceptionMessage();
                    }
                    // 更新同步数据重试次数
                    Integer retryCount = taskJobEntity.getRetryCount() + 1;
                    taskJobEntity.setRetryCount(retryCount);
                    taskJobEntity.setTraceId(traceId);
                    taskJobEntity.setTodoState(todoState);
                    taskJobEntity.setExceptionMessage(exceptionMessage);
                    taskJobEntityManager.update(taskJobEntity);
                    // 插入同步数据重试日志
                    TaskJobRetryLogEntityManager taskJobRetryLogEntityManager = (TaskJobRetryLogEntityManager) commandContext
                            .getEntityManager(TaskJobRetryLogEntityManager.class);
                    TaskJobRetryLogEntity taskJobRetryLogEntity = new TaskJobRetryLogEntityImpl();
                    // channelLogId links the log entry to the sync row's id.
                    taskJobRetryLogEntity.setChannelLogId(taskJobEntity.getId());
                    // 手动重试 直接记录当前用户名称
                    if ("byHand".equalsIgnoreCase(getRetryType(jobEntity.getJobHandlerConfiguration()))) {
                        taskJobRetryLogEntity.setOperator(new LocaleString(RequestContext.get().getUserName()));
                    }
                    taskJobRetryLogEntity.setRetryDate(WfUtils.now());
                    // The result holds either "success" or the job's exception message, matching
                    // the row's exceptionMessage.
                    taskJobRetryLogEntity.setResult(exceptionMessage);
                    taskJobRetryLogEntity.setTraceId(traceId);
                    taskJobRetryLogEntityManager.insert(taskJobRetryLogEntity);
                }
                log.info("CreateOrUpdateTaskJobFromEntityCmd update success");
                return null;
            }
            // 作业为新建状态时，将状态置为未处理
            taskJobEntity.setTodoState(TaskJobEntity.TodoState.UNTREATED.name());
            taskJobEntityManager.update(taskJobEntity);
        } catch (Exception e) {
            // The full stack trace is logged. The command still returns null, so callers cannot
            // tell success from failure by the return value.
            log.error("CreateOrUpdateTaskJobFromEntityCmd is error,errorInfo is " + WfUtils.getExceptionStacktrace(e));
        } finally {
            if (NOCODE.equalsIgnoreCase(separateStorageKey)) {
                ThreadTruck.remove("separateStorageKey");
            }
        }

        return null;
    }

    /**
     * 获取重试类型
     *
     * @param jobHandlerConfiguration 作业处理器配置
     * @return 重试类型
     */
    private String getRetryType(String jobHandlerConfiguration) {
        // Returns null when the configuration is empty, the parsed map is empty, or the retryType
        // entry is null; otherwise the value's toString.
        if (WfUtils.isEmpty(jobHandlerConfiguration)) {
            return null;
        }
        Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(
                jobHandlerConfiguration, Map.class);
        if (WfUtils.isEmptyForMap(map)) {
            return null;
        }
        Object retryType = map.get("retryType");
        if (WfUtils.isNullObject(retryType)) {
            return null;
        }
        return retryType.toString();
    }

    private Map<String, Object> restoreContext(String configuration) {
        // Starts from an empty map so an empty configuration returns a non-null, empty result.
        Map<String, Object> context = new HashMap<>();
        if (WfUtils.isEmpty(configuration)) {
            return context;
        }
        context = (Map<String, Object>) SerializationUtils.fromJsonString(configuration, Map.class);

        if (WfUtils.isNotEmptyForMap(context)) {
            // The "_requestContext_" entry is taken out of the parsed map, so the map handed back
            // to execute holds only the other keys.
            if (context.get("_requestContext_") != null) {
                context.remove("_requestContext_");
            }
        }
        return context;
    }
}

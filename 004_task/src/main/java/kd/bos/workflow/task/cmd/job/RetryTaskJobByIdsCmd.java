package kd.bos.workflow.task.cmd.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.task.entity.TaskJobEntity;
import kd.bos.workflow.task.entity.TaskJobEntityManager;

/**
 * Retries sync rows by hand: queues a new async to-do job for each, under the row's root job.
 */
public class RetryTaskJobByIdsCmd<T extends Entity> implements Command<List<T>> {

    private List<Long> taskJobIds;

    public RetryTaskJobByIdsCmd(List<Long> taskJobIds) {
        this.taskJobIds = taskJobIds;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<T> execute(CommandContext commandContext) {
        TaskJobEntityManager taskJobEntityManager = (TaskJobEntityManager) commandContext
                .getEntityManager(TaskJobEntityManager.class);
        List<T> jobs = new ArrayList<>();
        // An id with no stored row is simply absent from the load, so nothing is queued for it.
        for (TaskJobEntity taskJob : taskJobEntityManager.getTaskJobsByIds(taskJobIds, "jobHandlerConfiguration,rootJobId")) {
            String handlerConfiguration = taskJob.getDynamicObject().getString("jobHandlerConfiguration");
            if (WfUtils.isEmpty(handlerConfiguration)) {
                // a to-do sent without a job has nothing to re-send
                continue;
            }
            Map<String, Object> configuration = SerializationUtils.fromJsonString(handlerConfiguration, Map.class);
            // Put replaces any earlier retryType, so a job that is retried again still reads
            // byHand.
            configuration.put("retryType", "byHand");
            DynamicObject job = BusinessDataServiceHelper.newDynamicObject("wf_job");
            job.set("jobHandlerType", "async-todo");
            job.set("jobHandlerConfiguration", SerializationUtils.toJsonString(configuration));
            job.set("rootJobId", taskJob.getDynamicObject().get("rootJobId"));
            job.set("state", JobStateEnum.CREATED.getNumber());
            // The job is saved before it is wrapped, so the returned entity carries the id the
            // save assigned; the retry test matches it against the stored fid.
            SaveServiceHelper.save(new DynamicObject[] {job});
            // The lambda wraps the very object just saved, so changes made through the returned
            // job act on that object.
            jobs.add((T) (JobEntity) () -> job);
        }
        return jobs;
    }
}

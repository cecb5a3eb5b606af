/* Stand-in for the workflow engine's management service: a revoked dead-letter job goes back into the job table. */
package kd.bos.workflow.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;

public class ManagementService {

    public void revokeSuspendProcessInstancesByIds(Long jobId, String processInstanceIds) {
        DB.execute(DBRoute.workflow, "insert into t_wf_job (fid, fjobhandlertype, fjobhandlerconfiguration, frootjobid, "
            + "fexceptionmessage, fstate) select fid, fjobhandlertype, fjobhandlerconfiguration, frootjobid, "
            + "fexceptionmessage, ? from t_wf_deadletterjob where fid = ?", JobStateEnum.CREATED.getNumber(), jobId);
        DB.execute(DBRoute.workflow, "delete from t_wf_deadletterjob where fid = ?", jobId);
    }
}

/*
 * Turns one archive task result message into stored progress. The result is first written onto
 * that entity's log row of the schedule. Then all log rows of the schedule are reloaded to count
 * finished and failed entities, and the count is compared with the cascade size of the root
 * entity. The service row gets progress, state and fail reason. create and getArchiveApiService
 * hand out a new instance on each call.
 */
package kd.bos.message.archive.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.archive.task.resultnotify.mq.ArchiveResultBody;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.message.archive.enumeration.MessageArchiveState;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MessageArchiveService {

    public static MessageArchiveService create() {
        return new MessageArchiveService();
    }

    public ArchiveApiService getArchiveApiService() {
        return new ArchiveApiService();
    }

    /**
     * Records one entity's task result on the schedule's log row of that entity, then sets the
     * service's progress (finished entities of the schedule out of the cascade's entities) and state:
     * failed when a task failed or was terminated, else running until all entities are finished.
     */
    public void analysisArchiveTaskResultInfo(ArchiveResultBody body) {
        // Runs before the load below, so the entity of this message already counts as finished
        // there.
        DB.execute(DBRoute.workflow, "update t_msg_archivelog set ftargetdate = ?, fresult = ?, fcount = ? "
            + "where fscheduleid = ? and fentity = ?", new Date(), body.getResult(), body.getCount(),
            body.getScheduleRcdId(), body.getEntityName());
        DynamicObject[] logs = BusinessDataServiceHelper.load("wf_archivelog", "archiveserviceid,entity,targetdate,result",
            new QFilter[] {new QFilter("scheduleid", "=", body.getScheduleRcdId())});
        // A schedule with no log rows updates nothing; the service id is read from logs[0] further
        // down.
        if (logs.length == 0) {
            return;
        }
        int finished = 0;
        List<String> failed = new ArrayList<>();
        for (DynamicObject log : logs) {
            // A target date means the entity's task has reported, so a failed or terminated entity
            // counts as finished too.
            if (log.get("targetdate") != null) {
                finished++;
            }
            String result = log.getString("result");
            if ("FAILED".equalsIgnoreCase(result) || "TERMINATED".equalsIgnoreCase(result)) {
                failed.add(log.getString("entity") + ": " + result);
            }
        }
        String rootEntity = body.getRootEntityName();
        // Counts the root entity's cascade row (blank parent) plus its direct children. For
        // example, wf_hiprocinst with children wf_hiactinst and wf_hicomment gives 3, and 2
        // finished gives progress 200 / 3 = 66.
        int total = BusinessDataServiceHelper.load("bos_cbs_archi_cascade", "number", new QFilter[] {
            new QFilter("parentnumber", "=", " ").and("entitynumber", "=", rootEntity)
                .or(new QFilter("parentnumber", "=", rootEntity))}).length;
        // Failure outranks progress: with any failed entity the state is failed, even at 100.
        MessageArchiveState state = !failed.isEmpty() ? MessageArchiveState.ARCHIVEFAILED
            : finished < total ? MessageArchiveState.ARCHIVEING : MessageArchiveState.ARCHIVED;
        DB.execute(DBRoute.workflow, "update t_wf_archiveservice set fprogress = ?, fstate = ?, ffailreason = ? where fid = ?",
            String.valueOf(finished * 100 / total), state.getValue(), failed.isEmpty() ? null : String.join("; ", failed),
            logs[0].getLong("archiveserviceid"));
    }
}

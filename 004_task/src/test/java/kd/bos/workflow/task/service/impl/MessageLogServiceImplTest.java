/*
 * Runs MessageLogServiceImpl against the workflow database. Each test empties the sync, retry log
 * and job tables, feeds in jobs built in memory or to-dos parsed from JSON, and checks the stored
 * rows through SQL. Together the tests pin the sync rules: a job without a root job id is filed
 * under its own id; a first created job inserts an UNTREATED row; a failed run counts a retry and
 * logs it; a success marks DEALSUCCESS with no log; and other job types, empty configurations and
 * a TRANSFER model state write nothing.
 */
package kd.bos.workflow.task.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.task.entity.TaskJobEntity;

class MessageLogServiceImplTest {

    /**
     * The context inside each job's configuration; its process instance 7, task 8 and business key
     * b1 come back in the row's columns.
     */
    private static final String CONTEXT = "{\"processInstanceId\":7,\"taskId\":8,\"businessKey\":\"b1\"}";

    /**
     * JUnit creates a fresh test instance, and so a fresh service, for every test method.
     */
    private final MessageLogServiceImpl service = new MessageLogServiceImpl(new ProcessEngineConfigurationImpl());

    /**
     * Emptying all three tables lets taskJob() and logs() read rows without a filter, and keeps
     * one test's ids away from another's.
     */
    @BeforeEach
    void clean() {
        DB.execute(DBRoute.workflow, "delete from t_wf_taskjob");
        DB.execute(DBRoute.workflow, "delete from t_wf_taskjobretrylog");
        DB.execute(DBRoute.workflow, "delete from t_wf_job");
    }

    private static String configuration(String state) {
        return "{\"model\":" + SerializationUtils.toJsonString("{\"title\":\"Pay\",\"userIds\":[5],\"state\":\"" + state
            + "\"}") + ",\"service\":\"email\",\"context\":" + SerializationUtils.toJsonString(CONTEXT)
            + ",\"separateStorageKey\":\"nocode\"}";
    }

    /**
     * The job has no rootJobId, so the service files it under its own id. Every job reports the
     * message timeout, which the failure test expects to find in the row.
     */
    private static JobEntity job(Long id, String type, String configuration, String state, boolean success) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("wf_job");
        object.set("id", id);
        object.set("jobHandlerType", type);
        object.set("jobHandlerConfiguration", configuration);
        object.set("state", state);
        object.set("success", success);
        object.set("exceptionMessage", "timeout");
        return () -> object;
    }

    /**
     * Reads only the first row of the sync table, so callers hold to tests that leave one row.
     */
    private static Row taskJob() {
        return DB.queryDataSet("t", DBRoute.workflow, "select * from t_wf_taskjob").next();
    }

    private static List<Row> logs() {
        List<Row> rows = new ArrayList<>();
        DB.queryDataSet("t", DBRoute.workflow, "select * from t_wf_taskjobretrylog").forEach(rows::add);
        return rows;
    }

    @Test
    void syncInsertsThenCountsFailureAndKeepsFirstSuccess() {
        service.createOrUpdateTaskJobFromEntity(job(100L, "async-todo", configuration("NEW"), "created", false));
        Row row = taskJob();
        assertEquals(Arrays.asList(100L, "async-todo", "email", "UNTREATED", 0, 7L, "b1", "Pay", "[5]", "NEW"),
            Arrays.asList(row.get("frootjobid"), row.get("fjobhandlertype"), row.get("fchannel"), row.get("ftodostate"),
                row.get("fretrycount"), row.get("fprocessinstanceid"), row.get("fbusinesskey"), row.get("ftitle"),
                row.get("fuserids"), row.get("fmodelstate")));

        // Same root job, now failed: the existing row is updated rather than duplicated, moving to
        // DEALFAIL with count 0+1 = 1 and the job's message, and one log entry points at the row's
        // fid.
        service.createOrUpdateTaskJobFromEntity(job(100L, "async-todo", configuration("NEW"), "failed", false));
        row = taskJob();
        assertEquals(Arrays.asList("DEALFAIL", 1, "timeout"),
            Arrays.asList(row.get("ftodostate"), row.get("fretrycount"), row.get("fexceptionmessage")));
        assertEquals(1, logs().size());
        assertEquals(row.get("fid"), logs().get(0).get("fchannellogid"));
        // A failure synced from the engine logs no operator, unlike the hand retry test below.
        assertNull(logs().get(0).get("foperator"));

        // A later created run of the same root job sets the row back to UNTREATED.
        service.createOrUpdateTaskJobFromEntity(job(100L, "async-todo", configuration("NEW"), "created", false));
        assertEquals("UNTREATED", taskJob().get("ftodostate"));
    }

    @Test
    void firstSuccessSetsDealSuccessWithoutLog() {
        service.createOrUpdateTaskJobFromEntity(job(100L, "async-todo", configuration("DEAL"), "created", false));
        // A created run followed by a successful finished run leaves the count at 0, sets
        // DEALSUCCESS with message success, and writes no log.
        service.createOrUpdateTaskJobFromEntity(job(100L, "async-todo", configuration("DEAL"), "finished", true));
        assertEquals(Arrays.asList("DEALSUCCESS", 0, "success"),
            Arrays.asList(taskJob().get("ftodostate"), taskJob().get("fretrycount"), taskJob().get("fexceptionmessage")));
        assertTrue(logs().isEmpty());
    }

    @Test
    void syncIgnoresOtherTypesEmptyConfigurationAndOtherStates() {
        // async-msg is not a to-do job type, an empty configuration gives nothing to read, and
        // model state TRANSFER is not synced, unlike NEW or DEAL.
        service.createOrUpdateTaskJobFromEntity(job(1L, "async-msg", configuration("NEW"), "created", false));
        service.createOrUpdateTaskJobFromEntity(job(2L, "async-todo", "", "created", false));
        service.createOrUpdateTaskJobFromEntity(job(3L, "async-todo", configuration("TRANSFER"), "created", false));
        assertTrue(DB.queryDataSet("t", DBRoute.workflow, "select fid from t_wf_taskjob").isEmpty());
    }

    @Test
    void retryQueuesByHandJobWhoseSyncCountsOnSameRow() {
        service.createOrUpdateTaskJobFromEntity(job(100L, "async-todo", configuration("NEW"), "created", false));
        Long id = (Long) taskJob().get("fid");
        List<JobEntity> jobs = service.retryTaskJobByIds(Collections.singletonList(id));
        // The jobs made by job() are never saved, so the only wf_job row is the one the retry
        // queued.
        Row queued = DB.queryDataSet("t", DBRoute.workflow, "select * from t_wf_job").next();
        assertEquals(Arrays.asList(jobs.get(0).getId(), 100L, "created", "byHand"), Arrays.asList(queued.get("fid"),
            queued.get("frootjobid"), queued.get("fstate"), SerializationUtils.fromJsonString(
                queued.getString("fjobhandlerconfiguration"), java.util.Map.class).get("retryType")));

        // Acting as the engine, the queued job fails and is synced; sharing root job 100, it
        // raises the same row's count to 1, and this log, unlike the engine-run one, records an
        // operator.
        jobs.get(0).getDynamicObject().set("state", "failed");
        service.createOrUpdateTaskJobFromEntity(jobs.get(0));
        assertEquals(1, taskJob().get("fretrycount"));
        assertEquals("{\"zh_CN\":\"administrator\"}", logs().get(0).get("foperator"));
    }

    @Test
    void retrySkipsRowOfToDoSentWithoutJob() {
        service.insertTaskJob(SerializationUtils.fromJsonString(CONTEXT, MessageContext.class),
            SerializationUtils.fromJsonString("{\"title\":\"Pay\",\"userIds\":[5],\"state\":\"NEW\"}", ToDoInfo.class),
            "sms", "DEALFAIL");
        service.createOrUpdateTaskJobFromEntity(job(100L, "async-todo", configuration("NEW"), "created", false));
        List<Long> ids = new ArrayList<>();
        // Ids come in fid order, and the row inserted without a job is among them.
        DB.queryDataSet("t", DBRoute.workflow, "select fid from t_wf_taskjob order by fid").forEach(row -> ids.add(row.getLong("fid")));

        List<JobEntity> jobs = service.retryTaskJobByIds(ids);
        // Only the row that came from a job has a configuration, so one job is queued, under root
        // job 100.
        assertEquals(1, jobs.size());
        assertEquals(100L, jobs.get(0).getDynamicObject().get("rootJobId"));
    }

    @Test
    void getReadsAskedFields() {
        service.createOrUpdateTaskJobFromEntity(job(100L, "async-todo", configuration("NEW"), "created", false));
        Long id = (Long) taskJob().get("fid");
        // -1 matches no row and is dropped from the result.
        List<TaskJobEntity> rows = service.getTaskJobsByIds(Arrays.asList(id, -1L), "todoState,channel");
        assertEquals(1, rows.size());
        assertEquals("{channel=email, id=" + id + ", todoState=UNTREATED}", rows.get(0).getDynamicObject().getValues().toString());
    }

    @Test
    void insertWritesRowOfToDo() {
        service.insertTaskJob(SerializationUtils.fromJsonString(CONTEXT, MessageContext.class),
            SerializationUtils.fromJsonString("{\"title\":\"Pay\",\"userIds\":[5],\"state\":\"NEW\"}", ToDoInfo.class),
            "sms", "DEALSUCCESS");
        Row row = taskJob();
        // A row inserted directly has no root job id and a retry count of 0, and takes its task id
        // 8 from the context.
        assertEquals(Arrays.asList(null, "sms", "DEALSUCCESS", 0, 8L, "Pay"), Arrays.asList(row.get("frootjobid"),
            row.get("fchannel"), row.get("ftodostate"), row.get("fretrycount"), row.get("ftaskid"), row.get("ftitle")));
    }
}

/*
 * Tests the workflow support repair executors and scheduled tasks against the workflow database.
 * Each test starts from empty tables and seeds rows with SQL, using dates relative to now. It runs
 * an executor through repair, which packs times, limitSize and require into a
 * HistoryRepairTaskParam, or runs a task with a parameter map. It then checks the returned state,
 * the rows that survive, and the flags or positions written to t_wf_confcenter. Executors resume
 * from the require of their previous result, and tasks resume from positions kept in the config
 * centre.
 */
package kd.bos.workflow.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.workflow.support.model.HistoryRepairTaskParam;
import kd.bos.workflow.support.model.HistoryRepairTaskResult;
import kd.bos.workflow.support.model.RepairTaskState;
import kd.bos.workflow.support.service.HistoryRepairTaskExecutor;
import kd.bos.workflow.support.service.exectors.PresetProcessTemplateServiceExecutor;
import kd.bos.workflow.support.service.exectors.RepairCompactHiProcDataExecutor;
import kd.bos.workflow.support.service.exectors.RepairMessageExecutor;
import kd.bos.workflow.support.service.exectors.RepairMsgReceiverContentSummaryExecutor;
import kd.bos.workflow.support.service.exectors.RepairMsgReceiverExecutor;
import kd.bos.workflow.support.service.exectors.RepaireHiCommentExecutor;
import kd.bos.workflow.support.service.exectors.RepaireIdentityLinkExecutor;
import kd.bos.workflow.support.task.AutoRetryCustomTask;
import kd.bos.workflow.support.task.DeleteDirtyExecutionTask;
import kd.bos.workflow.support.task.DeleteFinishHiActInstTask;

class SupportJobsTest {

    /**
     * SQL expression for a timestamp a given number of days before now, filled in by daysAgo.
     */
    private static final String DAYS_AGO = "dateadd(day, -%d, current_timestamp)";

    @BeforeEach
    void clean() {
        // Every table any test seeds or any job writes is emptied, so flags and positions from one
        // test never steer another.
        for (String table : new String[] {"t_wf_confcenter", "t_wf_message", "t_wf_message_l", "t_wf_msg_receiver",
            "t_wf_hicomment", "t_wf_hitaskinst", "t_wf_hiparticipant", "t_wf_task", "t_wf_participant",
            "t_wf_hiprocinst", "t_wf_historicproccompact", "t_wf_hiactinst", "t_wf_execution", "t_wf_deploysql",
            "t_wf_job", "t_wf_deadletterjob", "t_cache_distribute"}) {
            sql("delete from " + table);
        }
    }

    @Test
    void repairMessageDeletesMessagesWithoutReceivers() throws Exception {
        // Message 2 has a receiver; messages 1, 3 days old, and 3, 5 hours old, have none.
        sql("insert into t_wf_message (fid, fcreatedate) values (1, " + daysAgo(3) + "), (2, " + daysAgo(2)
            + "), (3, dateadd(hour, -5, current_timestamp))", "insert into t_wf_msg_receiver (fid, fmessageid) values (10, 2)");
        // One time at batch 10 stops short with RUNNING and hands back startDate and lastdate to
        // resume from.
        HistoryRepairTaskResult running = repair(new RepairMessageExecutor(), 1, 10, null);
        assertEquals(RepairTaskState.RUNNING, running.getState());
        assertTrue(running.getRequire().containsKey("startDate") && running.getRequire().containsKey("lastdate"));

        // Resuming from that require finishes, and only message 2 is left, so the 5-hour-old
        // message without receivers is deleted as well.
        assertEquals(RepairTaskState.FINISHED, repair(new RepairMessageExecutor(), 10, 10, running.getRequire()).getState());
        assertEquals(Arrays.asList("2"), column("select fid from t_wf_message"));
    }

    @Test
    void repairMsgReceiverCopiesItsMessageOrDeletesIt() throws Exception {
        // Receivers 31 and 33 point at message 21, created 20 and 1 days ago; receiver 32 points
        // at message 999, which does not exist.
        sql("insert into t_wf_message (fid, fcreatedate, ftype, fsender, ftitle, ftoall, fconfig) values (21, " + daysAgo(20)
            + ", 'notice', 7, 'Title', true, '{}')", "insert into t_wf_msg_receiver (fid, fmessageid, fcreatedate) values "
            + "(31, 21, " + daysAgo(20) + "), (32, 999, " + daysAgo(15) + "), (33, 21, " + daysAgo(1) + ")");

        assertEquals(RepairTaskState.FINISHED, repair(new RepairMsgReceiverExecutor(), 10, 100, null).getState());
        // Both receivers of message 21 get its type, sender, title, to-all flag and config;
        // receiver 32 is deleted.
        assertEquals(Arrays.asList("31 notice 7 Title TRUE {}", "33 notice 7 Title TRUE {}"),
            column("select concat_ws(' ', fid, ftype, fsender, ftitle, ftoall, fconfig) from t_wf_msg_receiver order by fid"));
        // A finished run records its completion flag in the config centre.
        assertEquals(Arrays.asList("true"), confCenter("msg.msgreceiver.repaireMsgReceiverFinish"));
    }

    @Test
    void repairContentSummaryStripsTagsAndCutsLongText() throws Exception {
        // The Chinese text carries HTML tags, and the English text is 300 characters long.
        sql("insert into t_wf_message (fid, fcreatedate, fcontenturl) values (21, " + daysAgo(2) + ", 'http://localhost/m')",
            "insert into t_wf_message_l values (21, 'zh_CN', '<p>Hello <b>world</b></p>'), (21, 'en_US', repeat('x', 300))",
            "insert into t_wf_msg_receiver (fid, fmessageid, fcreatedate) values (31, 21, " + daysAgo(1) + "), (32, 999, "
                + daysAgo(1) + ")");

        assertEquals(RepairTaskState.FINISHED, repair(new RepairMsgReceiverContentSummaryExecutor(), 10, 100, null).getState());
        // Expected English summary: 251 x characters followed by "...", so 254 characters in
        // total.
        String cut = new String(new char[251]).replace('\0', 'x') + "...";
        // Tags are stripped from the Chinese text, the content URL is copied, and receiver 32 of
        // the missing message is deleted.
        assertEquals(Arrays.asList("31 {\"zh_CN\":\"Hello world\",\"en_US\":\"" + cut + "\"} http://localhost/m"),
            column("select concat_ws(' ', fid, fcontent_summary, fcontenturl) from t_wf_msg_receiver"));
        assertEquals(Arrays.asList("true"), confCenter("msg.msgreceiver.repaireMsgContentSummaryFinish"));
    }

    @Test
    void repairHiCommentCopiesHistoricTaskAndDelegateOfSameUser() throws Exception {
        // Participant 601 pairs user 8 with 9. Comment 701 by user 8 has no subject, and comment
        // 702 by user 12 has its own subject and no participant row.
        sql("insert into t_wf_hitaskinst (fid, fbillno, fsendername, fcategory, fdisplay, fsubject) values (501, 'B-1', "
                + "'{\"zh_CN\":\"Ann\"}', 'normal', true, '{\"zh_CN\":\"Approve\"}')",
            "insert into t_wf_hiparticipant values (601, 501, 8, 9), (602, 501, 10, 11)",
            "insert into t_wf_hicomment (fid, ftaskid, ftime, fuserid, fcurrentsubject) values (701, 501, " + daysAgo(11)
                + ", 8, null), (702, 501, " + daysAgo(2) + ", 12, '{\"zh_CN\":\"Own\"}')");

        assertEquals(RepairTaskState.FINISHED, repair(new RepaireHiCommentExecutor(), 10, 100, null).getState());
        // Both comments get the task's bill number, sender, category and display. 701 gets
        // delegate 9 and the task subject; 702 gets no delegate and keeps "Own". concat_ws drops
        // null columns from the text.
        assertEquals(Arrays.asList("701 9 B-1 {\"zh_CN\":\"Ann\"} normal TRUE {\"zh_CN\":\"Approve\"}",
            "702 B-1 {\"zh_CN\":\"Ann\"} normal TRUE {\"zh_CN\":\"Own\"}"), column("select concat_ws(' ', fid, fdelegateid, "
            + "fbillno, fsendername, fcategory, fdisplay, fcurrentsubject) from t_wf_hicomment order by fid"));
        assertEquals(Arrays.asList("true"), confCenter("workflow.hitaskinst.repaireHiCommentComplete"));
    }

    @Test
    void repairIdentityLinkCopiesTaskStateAndExtensionFields() throws Exception {
        // With allowExtendTaskFields on, extension fields are copied as well. Task 801 is active,
        // 802 is inactive with suspension state 1, and 803 has suspension state 2.
        sql("insert into t_wf_confcenter (fid, ftype, fkey, fvalue) values (1, 'global', 'workflow.task.allowExtendTaskFields', 'true')",
            "insert into t_wf_task (fid, fname, fhandlestate, factive, fsuspensionstate, fextstr1) values "
                + "(801, 'Approve', 'todo', true, 1, 'a'), (802, 'Review', 'todo', false, 1, 'b'), (803, 'Sign', 'todo', false, 2, null)",
            "insert into t_wf_participant (fid, ftaskid, fcreatedate) values (901, 801, " + daysAgo(5) + "), (902, 802, "
                + daysAgo(4) + "), (903, 803, " + daysAgo(1) + ")");

        assertEquals(RepairTaskState.FINISHED, repair(new RepaireIdentityLinkExecutor(), 10, 100, null).getState());
        assertEquals(Arrays.asList("901 Approve todo a", "902 Review freeze b", "903 Sign manualSuspended"),
            column("select concat_ws(' ', fid, fname, ftaskstate, fextstr1) from t_wf_participant order by fid"));
        assertEquals(Arrays.asList("true"), confCenter("workflow.taskentity.repaireIdentityLinkComplete"));
    }

    @Test
    void repairMsgReceiversGoOnPastAFullPageOfOneCreateDate() throws Exception {
        // system_range makes receivers 31 to 33, all with the same create date, so a batch of 2
        // ends inside one date.
        sql("insert into t_wf_message (fid, fcreatedate, ftype, fcontenturl) values (21, " + daysAgo(2) + ", 'notice', 'http://localhost/m')",
            "insert into t_wf_message_l values (21, 'zh_CN', 'Hi')", "insert into t_wf_msg_receiver (fid, fmessageid, fcreatedate) "
                + "select x, 21, cast(dateadd(day, -1, current_date) as timestamp) from system_range(31, 33)");

        // Both executors must still reach every receiver: all three rows are repaired, none
        // repeated or left out.
        assertEquals(RepairTaskState.FINISHED, repair(new RepairMsgReceiverExecutor(), 10, 2, null).getState());
        assertEquals(RepairTaskState.FINISHED, repair(new RepairMsgReceiverContentSummaryExecutor(), 10, 2, null).getState());
        assertEquals(Arrays.asList("31 notice {\"zh_CN\":\"Hi\"}", "32 notice {\"zh_CN\":\"Hi\"}", "33 notice {\"zh_CN\":\"Hi\"}"),
            column("select concat_ws(' ', fid, ftype, fcontent_summary) from t_wf_msg_receiver order by fid"));
    }

    @Test
    void repairHiCommentAndIdentityLinkKeepTheMillisecondsOfTheirLastRow() throws Exception {
        // Both rows in each table fall in the same second of yesterday, 700 and 300 milliseconds
        // in, and are repaired one per batch.
        String second = "dateadd(millisecond, %d, cast(dateadd(day, -1, current_date) as timestamp))";
        sql("insert into t_wf_hitaskinst (fid, fbillno) values (501, 'B-1')", "insert into t_wf_hicomment (fid, ftaskid, ftime) values "
                + "(701, 501, " + String.format(second, 700) + "), (702, 501, " + String.format(second, 300) + ")",
            "insert into t_wf_task (fid, fname, fsuspensionstate) values (801, 'Approve', 1)", "insert into t_wf_participant "
                + "(fid, ftaskid, fcreatedate) values (901, 801, " + String.format(second, 700) + "), (902, 801, " + String.format(second, 300) + ")");

        assertEquals(RepairTaskState.FINISHED, repair(new RepaireHiCommentExecutor(), 10, 1, null).getState());
        // Both comments get the bill number, so the position kept between batches keeps its
        // milliseconds and the second row is not skipped.
        assertEquals(Arrays.asList("701 B-1", "702 B-1"), column("select concat_ws(' ', fid, fbillno) from t_wf_hicomment order by fid"));
        assertEquals(RepairTaskState.FINISHED, repair(new RepaireIdentityLinkExecutor(), 10, 1, null).getState());
        assertEquals(Arrays.asList("901 Approve", "902 Approve"), column("select concat_ws(' ', fid, fname) from t_wf_participant order by fid"));
    }

    @Test
    void repairCompactCompactsFinishedInstancesOnceAndFinishes() throws Exception {
        // Only instances 101 (AuditFlow) and 102 (BizFlow) are expected to be compacted; 103 has
        // type Other.
        sql("insert into t_wf_hiprocinst (fid, fprocessinstanceid, fprocesstype, fendtime) values (1, 101, 'AuditFlow', "
            + daysAgo(10) + "), (2, 102, 'BizFlow', " + daysAgo(9) + "), (3, 103, 'Other', " + daysAgo(9) + ")");
        // With workflow.runtime.usecleanFrame absent, a run finishes without compacting anything.
        assertEquals(RepairTaskState.FINISHED, repair(new RepairCompactHiProcDataExecutor(), 0, 0, null).getState());
        assertEquals(0, column("select fid from t_wf_historicproccompact").size());

        sql("insert into t_wf_confcenter (fid, ftype, fkey, fvalue) values (1, 'global', 'workflow.runtime.usecleanFrame', 'true')");
        // the last windows up to the time fixed at the first run hold no instance
        assertEquals(RepairTaskState.FINISHED, repair(new RepairCompactHiProcDataExecutor(), 0, 0, null).getState());
        assertEquals(RepairTaskState.FINISHED, repair(new RepairCompactHiProcDataExecutor(), 0, 0, null).getState());
        // After the two runs with the flag on, 101 and 102 each appear once and 103 never does.
        assertEquals(Arrays.asList("101", "102"),
            column("select fprocessinstanceid from t_wf_historicproccompact order by fprocessinstanceid"));
    }

    @Test
    void repairCompactGoesOnFromTheRequireOfItsLastCall() throws Exception {
        sql("insert into t_wf_confcenter (fid, ftype, fkey, fvalue) values (1, 'global', 'workflow.runtime.usecleanFrame', 'true')",
            "insert into t_wf_hiprocinst (fid, fprocessinstanceid, fprocesstype, fendtime) values (1, 101, 'AuditFlow', "
                + daysAgo(10) + "), (2, 102, 'BizFlow', " + daysAgo(2) + ")");
        // Two times at batch 3 compact the instance that ended 10 days ago, but not yet the one
        // from 2 days ago, and report RUNNING.
        HistoryRepairTaskResult running = repair(new RepairCompactHiProcDataExecutor(), 2, 3, null);
        assertEquals(RepairTaskState.RUNNING, running.getState());
        assertEquals(Arrays.asList("101"), column("select fprocessinstanceid from t_wf_historicproccompact"));

        // the framework keeps require as JSON between calls
        Map<String, Object> require = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(running.getRequire()), Map.class);
        // Resuming from the round-tripped require finishes and adds 102 without copying 101 again.
        assertEquals(RepairTaskState.FINISHED, repair(new RepairCompactHiProcDataExecutor(), 20, 3, require).getState());
        assertEquals(Arrays.asList("101", "102"),
            column("select fprocessinstanceid from t_wf_historicproccompact order by fprocessinstanceid"));
    }

    @Test
    void presetTemplatesRedeployUnsuccessfulOnes() throws Exception {
        // With no deploy rows, the run finishes at once.
        assertEquals(RepairTaskState.FINISHED, repair(new PresetProcessTemplateServiceExecutor(), 1, 1, null).getState());
        sql("insert into t_wf_deploysql (fid, ftype, ffilename, ffilecontent, fissuccess) values (1, 'proctpl', 'a', '{}', false), "
            + "(2, 'proctpl', 'b', '', false), (3, 'sql', 'c', 'x', false)");

        // Template a deploys and is marked successful. Template b with empty content stays
        // unsuccessful, which gives TOHANDLE; the sql row is left alone.
        assertEquals(RepairTaskState.TOHANDLE, repair(new PresetProcessTemplateServiceExecutor(), 1, 1, null).getState());
        assertEquals(Arrays.asList("1 TRUE", "2 FALSE", "3 FALSE"),
            column("select concat_ws(' ', fid, fissuccess) from t_wf_deploysql order by fid"));
        sql("update t_wf_deploysql set ffilecontent = '{}' where fid = 2");
        // Once b has content, every template row succeeds and the run finishes.
        assertEquals(RepairTaskState.FINISHED, repair(new PresetProcessTemplateServiceExecutor(), 1, 1, null).getState());
    }

    @Test
    void autoRetryRetriesMatchingDeadLettersAndMovesTheCursor() {
        // Only 41, 44 and 45 are business errors whose messages contain locked or deadlock; 42 has
        // another message and 43 is a system error.
        sql("insert into t_wf_deadletterjob (fid, ferrortype, ferrorcode, fexceptionmessage) values "
            + "(41, 'business', 'code', 'row is locked'), (42, 'business', 'code', 'timeout'), "
            + "(43, 'system', 'code', 'locked'), (44, 'business', 'code', 'deadlock'), (45, 'business', 'code', 'locked')");
        Map<String, Object> param = new HashMap<>();
        param.put("errorCode", "code");
        // Two message fragments separated by "$"; rows containing either one, including "row is
        // locked", are retried.
        param.put("exceptionMsg", "locked$deadlock");
        param.put("maxDelNum", "3");

        new AutoRetryCustomTask().execute(RequestContext.get(), param);
        // The first run retries 41 and 44 and stores 44 as the last job id.
        assertEquals(Arrays.asList("41", "44"), column("select fid from t_wf_job order by fid"));
        assertEquals(Arrays.asList("44"), confCenter("wf.autoRetryCustomTask.lastJobId"));
        new AutoRetryCustomTask().execute(RequestContext.get(), param);
        // The second run goes on past 44 and retries 45 without repeating the first two.
        assertEquals(Arrays.asList("41", "44", "45"), column("select fid from t_wf_job order by fid"));
    }

    @Test
    void deleteDirtyExecutionKeepsInstancesWithRootExecution() {
        // Instance 51 has an execution whose id equals its own; 52 has none. 53 has not ended, and
        // 54 belongs to definition 6.
        sql("insert into t_wf_hiprocinst (fid, fprocessdefinitionid, fendtime) values (51, 5, current_timestamp), "
                + "(52, 5, current_timestamp), (53, 5, null), (54, 6, current_timestamp)",
            "insert into t_wf_execution values (51, 51, '0'), (511, 51, '0'), (521, 52, '0'), (522, 52, '1'), "
                + "(531, 53, '0'), (541, 54, '0')");
        Map<String, Object> param = new HashMap<>();
        param.put("procDefIds", "5");

        new DeleteDirtyExecutionTask().execute(RequestContext.get(), param);
        // Only execution 521 goes: it is a '0' row of the ended instance 52 of definition 5, which
        // has no execution with its own id. 522 is marked '1' and stays.
        assertEquals(Arrays.asList("51", "511", "522", "531", "541"), column("select fid from t_wf_execution order by fid"));
    }

    @Test
    void deleteDirtyExecutionGoesOnFromTheLastInstanceOfItsLastRun() {
        sql("insert into t_wf_hiprocinst (fid, fprocessdefinitionid, fendtime) values (51, 5, current_timestamp), "
                + "(52, 5, current_timestamp), (53, 5, current_timestamp), (54, 5, current_timestamp)",
            "insert into t_wf_execution values (511, 51, '0'), (521, 52, '0'), (531, 53, '0'), (541, 54, '0')");
        Map<String, Object> param = new HashMap<>();
        param.put("procDefIds", "5");
        param.put("count", "2");

        new DeleteDirtyExecutionTask().execute(RequestContext.get(), param);
        // With count 2, the first run removes the executions of 51 and 52.
        assertEquals(Arrays.asList("531", "541"), column("select fid from t_wf_execution order by fid"));
        new DeleteDirtyExecutionTask().execute(RequestContext.get(), param);
        // The second run resumes after 52 and removes 531, leaving only 541.
        assertEquals(Arrays.asList("541"), column("select fid from t_wf_execution order by fid"));
    }

    @Test
    void deleteDirtyExecutionByInstanceIdsLeavesTheCursorOfTheDefinitions() {
        sql("insert into t_wf_hiprocinst (fid, fprocessdefinitionid, fendtime) values (51, 5, current_timestamp), "
                + "(54, 5, current_timestamp)", "insert into t_wf_execution values (511, 51, '0'), (541, 54, '0')");
        Map<String, Object> param = new HashMap<>();
        param.put("procInstanceIds", "54");
        // The run by instance id removes execution 541.
        new DeleteDirtyExecutionTask().execute(RequestContext.get(), param);

        param.put("procDefIds", "5");
        new DeleteDirtyExecutionTask().execute(RequestContext.get(), param);
        // The later run by definition still removes 511, so the instance-id run did not move the
        // definition's position past 54.
        assertEquals(0, column("select fid from t_wf_execution").size());
    }

    @Test
    void deleteFinishHiActInstGoesOnFromItsStoredPosition() {
        // With the default retention, only instance 61 qualifies: it is a BizFlow that ended 40
        // days ago. 62 is an AuditFlow, and 63 and 64 ended 5 and 1 days ago.
        sql("insert into t_wf_hiprocinst (fid, fprocesstype, fendtime) values (61, 'BizFlow', " + daysAgo(40) + "), "
                + "(62, 'AuditFlow', " + daysAgo(40) + "), (63, 'BizFlow', " + daysAgo(5) + "), (64, 'BizFlow', " + daysAgo(1) + ")",
            "insert into t_wf_hiactinst values (71, 61), (72, 62), (73, 63), (74, 64)");

        new DeleteFinishHiActInstTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(Arrays.asList("72", "73", "74"), column("select fid from t_wf_hiactinst order by fid"));
        String stored = confCenter("workflow.schedule.DeleteFinishHiActInst").get(0);
        // The run stores its settings under one config key, with a retention of 30 and a starting
        // time.
        assertTrue(stored.contains("\"retentionTime\":30") && stored.contains("\"startingTime\""));

        // Cutting the stored retention to 3 makes the 5-day-old instance 63 old enough on the next
        // run, while 74 of the 1-day-old instance stays.
        sql("update t_wf_confcenter set fvalue = replace(fvalue, '\"retentionTime\":30', '\"retentionTime\":3')");
        new DeleteFinishHiActInstTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(Arrays.asList("72", "74"), column("select fid from t_wf_hiactinst order by fid"));
    }

    /**
     * Builds the param of one executor call; a null require stands for a first call.
     */
    private static HistoryRepairTaskResult repair(HistoryRepairTaskExecutor executor, int times, int limitSize,
        Map<String, Object> require) throws Exception {
        HistoryRepairTaskParam param = new HistoryRepairTaskParam();
        param.setTimes(times);
        param.setLimitSize(limitSize);
        param.setRequire(require);
        return executor.execute(param);
    }

    private static String daysAgo(int days) {
        return String.format(DAYS_AGO, days);
    }

    private static void sql(String... statements) {
        for (String statement : statements) {
            DB.execute(DBRoute.workflow, statement);
        }
    }

    /**
     * Returns every value under the key, so a duplicate row would show up as two entries.
     */
    private static List<String> confCenter(String key) {
        List<String> values = new ArrayList<>();
        for (Row row : DB.queryDataSet("test", DBRoute.workflow, "select fvalue from t_wf_confcenter where fkey = ?", key)) {
            values.add(row.getString("fvalue"));
        }
        return values;
    }

    /**
     * Takes the first column of each row as text; String.valueOf turns a null into "null".
     */
    private static List<String> column(String sql) {
        List<String> values = new ArrayList<>();
        for (Row row : DB.queryDataSet("test", DBRoute.workflow, sql)) {
            values.add(String.valueOf(row.values().iterator().next()));
        }
        return values;
    }
}

/*
 * Tests the archive service list plugin against the workflow database. Each test empties the
 * tables, seeds rows with SQL, and drives the plugin's handlers through a ListView. It then
 * compares what the plugin prints to standard output (tips, confirms, opened forms, logs, success
 * notes) and the rows left in the tables. before wraps an operation in fresh event args and keeps
 * them for cancel checks, and out captures whatever a block prints.
 */
package kd.bos.message.archive.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.New;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class MessageArchiveListPluginTest {

    /**
     * The view is built around the plugin and the parameter. Rows selected on the view, and the
     * parameter's bill form id and custom params, are what the plugin's handlers act on in these
     * tests.
     */
    private final MessageArchiveListPlugin plugin = new MessageArchiveListPlugin();
    private final ListShowParameter parameter = new ListShowParameter();
    private final ListView view = new ListView(parameter, new FormView(new FormShowParameter(), null), plugin);
    /**
     * Kept from the last before call so a test can check whether the plugin cancelled that
     * operation.
     */
    private BeforeDoOperationEventArgs args;

    @BeforeEach
    void setUp() {
        // The database outlives each test instance, so every table any test seeds is emptied
        // first.
        sql("delete from t_wf_archiveservice", "delete from t_msg_archivelog", "delete from t_bos_cbs_archi_cascade",
            "delete from t_sch_job", "delete from t_arc_databasezone", "delete from t_arc_taskresult",
            "delete from t_wf_confcenter");
        parameter.setBillFormId("wf_archiveservice");
    }

    @Test
    void progressGetsOnePercentSign() {
        // Each pair is input and expected value: 45 gets a percent sign, 0 stays bare, and 45% is
        // not given a second one.
        for (String[] progress : new String[][] {{"45", "45%"}, {"0", "0"}, {"45%", "45%"}}) {
            DynamicObject row = new DynamicObject(null);
            row.set("progress", progress[0]);
            plugin.packageData(new PackageDataEvent(row));
            assertEquals(progress[1], row.getString("progress"));
        }
    }

    @Test
    void rearchiveOpensFormOfMatchedZoneAndNotesSuccess() {
        // The service sits in zone Z2 and two zones exist, so the route key passed to wf_rearchive
        // must be r2 of the matching zone, not r1.
        sql("insert into t_wf_archiveservice (fid, fnumber, fstate, farchiveentity, fdatabasezone) "
            + "values (1, 'S1', 'finished', 'wf_hiprocinst', 'Z2')",
            "insert into t_arc_databasezone (fid, fnumber, froutekey) values (1, 'Z1', 'r1'), (2, 'Z2', 'r2')");
        view.getSelectedRows().add(new ListSelectedRow(1L));
        assertEquals("form: wf_rearchive Modal page=null {archiveServiceId=1, archiveRouteKey=r2, archiveentity=wf_hiprocinst}\n"
            + "log: wf_archiveservice 反归档: 操作成功。\nsuccess: 反归档操作执行成功，请关注最终结果。\n", out(() -> {
                plugin.itemClick(new ItemClickEvent("rearchive"));
                plugin.afterDoOperation(new AfterDoOperationEventArgs("rearchive", new Donothing("rearchive"), new OperationResult(true)));
                // Only the successful close prints a message; the close reporting false adds
                // nothing to the captured output.
                plugin.closedCallBack(new ClosedCallBackEvent("rearchiveService", "{\"success\":false}"));
                plugin.closedCallBack(new ClosedCallBackEvent("rearchiveService", "{\"success\":true}"));
            }));
    }

    @Test
    void rearchiveTipsWhenServiceZonesOrMatchAreMissing() {
        Runnable click = () -> plugin.itemClick(new ItemClickEvent("rearchive"));
        // With two rows selected the click prints nothing. Each later step removes one cause of a
        // tip in turn: no service row, no zones fetched, no zone matching Z2.
        view.getSelectedRows().add(new ListSelectedRow(2L));
        view.getSelectedRows().add(new ListSelectedRow(1L));
        assertEquals("", out(click));
        view.getSelectedRows().remove(0);
        assertEquals("tip: 请确认归档服务是否存在。\n", out(click));
        sql("insert into t_wf_archiveservice (fid, fnumber, fstate, farchiveentity, fdatabasezone) "
            + "values (1, 'S1', 'finished', 'wf_hiprocinst', 'Z2')");
        assertEquals("tip: 调用接口获取归档库数据失败。\n", out(click));
        sql("insert into t_arc_databasezone (fid, fnumber, froutekey) values (1, 'Z1', 'r1')");
        assertEquals("tip: 请确认归档库是否存在。\n", out(click));
    }

    @Test
    void refreshRecordsTaskResultsAndSetsProgressAndState() {
        // Service 1 runs schedule 10 over the three cascade entities of wf_hiprocinst; wf_other
        // hangs under another root and is not counted. Service 2 waits on schedule 20.
        sql("insert into t_wf_archiveservice (fid, fnumber, fstate, fprogress, farchiveentity) values "
            + "(1, 'S1', 'running', '33', 'wf_hiprocinst'), (2, 'S2', 'waiting', '0', 'wf_hiprocinst')",
            "insert into t_bos_cbs_archi_cascade (fid, fentitynumber, fparentnumber) values (1, 'wf_hiprocinst', ' '), "
            + "(2, 'wf_hiactinst', 'wf_hiprocinst'), (3, 'wf_hicomment', 'wf_hiprocinst'), (4, 'wf_other', 'wf_x')",
            "insert into t_msg_archivelog (fid, farchiveserviceid, fscheduleid, fentity, ftargetdate) values "
            + "(1, 1, 10, 'wf_hiprocinst', current_timestamp), (2, 1, 10, 'wf_hiactinst', null), "
            + "(3, 1, 10, 'wf_hicomment', null), (4, 2, 20, 'wf_hiprocinst', current_timestamp), (5, 2, 20, 'wf_hiactinst', null)",
            "insert into t_arc_taskresult (fid, fscheduleid, ftaskid, fentityname, frootentityname, fresult, fcount) values "
            + "(1, 10, 2, 'wf_hiactinst', 'wf_hiprocinst', 'SUCCESS', 20), (2, 10, 3, 'wf_hicomment', 'wf_hiprocinst', 'RUNNING', 0), "
            + "(3, 20, 5, 'wf_hiactinst', 'wf_hiprocinst', 'SUCCESS', 4)");
        before(new Refresh());
        assertEquals("{FCOUNT=20, FRESULT=SUCCESS}", query("select fresult, fcount from t_msg_archivelog where fid = 2"));
        // The RUNNING result of wf_hicomment is not written onto its log row.
        assertEquals("{FCOUNT=null, FRESULT=null}", query("select fresult, fcount from t_msg_archivelog where fid = 3"));
        // Two of three log rows now have a target date: 2 * 100 / 3 = 66, and the state stays
        // running.
        assertEquals("{FFAILREASON=null, FPROGRESS=66, FSTATE=running}", service(1));
        // The waiting service is left alone, although schedule 20 has a SUCCESS result for it.
        assertEquals("{FFAILREASON=null, FPROGRESS=0, FSTATE=waiting}", service(2));
        sql("update t_arc_taskresult set fresult = 'SUCCESS' where fid = 2");
        before(new Refresh());
        // Once all three log rows are finished, the service reaches 100 and finished.
        assertEquals("{FFAILREASON=null, FPROGRESS=100, FSTATE=finished}", service(1));
    }

    @Test
    void refreshFailsServiceOnTerminatedTask() {
        sql("insert into t_wf_archiveservice (fid, fnumber, fstate, fprogress, farchiveentity) values (1, 'S1', 'running', '0', 'e')",
            "insert into t_bos_cbs_archi_cascade (fid, fentitynumber, fparentnumber) values (1, 'e', ' '), (2, 'c', 'e'), (3, 'd', 'e')",
            "insert into t_msg_archivelog (fid, farchiveserviceid, fscheduleid, fentity, ftargetdate) values "
            + "(1, 1, 10, 'e', current_timestamp), (2, 1, 10, 'c', null), (3, 1, 10, 'd', null)",
            "insert into t_arc_taskresult (fid, fscheduleid, ftaskid, fentityname, frootentityname, fresult, fcount) values "
            + "(1, 10, 2, 'c', 'e', 'TERMINATED', 0), (2, 10, 3, 'd', 'e', 'SUCCESS', 3)");
        before(new Refresh());
        // All three log rows end with a target date, so progress is 100. Yet the terminated entity
        // c sets the state to failed and becomes the fail reason.
        assertEquals("{FFAILREASON=c: TERMINATED, FPROGRESS=100, FSTATE=failed}", service(1));
    }

    @Test
    void deleteArchiveConfirmsOnlyWaitingServiceAndDeletesOnYes() {
        sql("insert into t_wf_archiveservice (fid, fnumber, fstate, fprogress) values (1, 'S1', 'waiting', '0'), (2, 'S2', 'running', '5')");
        // With no row selected the operation passes, with no output and no cancel.
        assertEquals("", before(new Donothing("deletearchive")));
        assertFalse(args.isCancel());
        view.getSelectedRows().add(new ListSelectedRow(2L));
        // A running service cannot be deleted, and the operation is cancelled.
        assertEquals("tip: 该归档服务不可删除。\n", before(new Donothing("deletearchive")));
        assertTrue(args.isCancel());
        view.getSelectedRows().set(0, new ListSelectedRow(1L));
        // A waiting service asks for confirmation; the callback id carries the service id and
        // number.
        assertEquals("confirm deleteArchiveService-1-S1: 请确认是否要执行归档服务的删除操作？\n", before(new Donothing("deletearchive")));
        plugin.confirmCallBack(new MessageBoxClosedEvent("deleteArchiveService-1-S1", MessageBoxResult.No));
        // Answering No leaves the service row in place.
        assertEquals("{FSTATE=waiting}", query("select fstate from t_wf_archiveservice where fid = 1"));
        // Answering Yes deletes S1, logs it and reports success, then prints the remaining row
        // with its progress shown as 5%.
        assertEquals("log: wf_archiveservice deleteArchive: 归档服务“S1”删除成功。\nsuccess: 删除归档服务成功。\n"
            + "row: {archiveentity=null, databasezone=null, failreason=null, id=2, number=S2, progress=5%, state=running}\n",
            out(() -> plugin.confirmCallBack(new MessageBoxClosedEvent("deleteArchiveService-1-S1", MessageBoxResult.Yes))));
    }

    @Test
    void newIsBlockedUntilArchiveEnabledAndHiprocinstRepaired() {
        parameter.setCustomParam("archiveEntity", "wf_hiprocinst");
        // Creation is cancelled while workflow.archive.enable is not true in the config centre.
        assertEquals("tip: 请前往“公共设置>参数配置>系统参数>流程服务云”，启用“流程归档服务”参数。\n", before(new New()));
        assertTrue(args.isCancel());
        sql("insert into t_wf_confcenter (fid, fkey, fvalue) values (1, 'workflow.archive.enable', 'true')");
        // With archiving on, wf_hiprocinst is still held back until the key that
        // MessageArchiveUtil.isHistoricDataRepairDone reads is true.
        assertEquals("tip: 历史数据未修复成功，请联系管理员。\n", before(new New()));
        assertTrue(args.isCancel());
        parameter.setCustomParam("archiveEntity", "wf_hitaskinst");
        // wf_hitaskinst is not held back by the repair flag.
        before(new New());
        assertFalse(args.isCancel());
        parameter.setCustomParam("archiveEntity", "wf_hiprocinst");
        sql("insert into t_wf_confcenter (fid, fkey, fvalue) values (2, 'workflow.hitaskinst.repaireHiCommentComplete', 'true')");
        before(new New());
        assertFalse(args.isCancel());
        BillShowParameter bill = new BillShowParameter();
        // The new bill form gets the list's archive entity as its archiveentity param.
        plugin.beforeShowBill(new BeforeShowBillFormEvent(bill));
        assertEquals("null Modal page=null {archiveentity=wf_hiprocinst}", bill.toString());
    }

    @Test
    void deleteSetsScheduleJobAfterSuccessOnly() {
        sql("insert into t_sch_job (fid, fnumber, fenable) values (1, 'wf_archive_job', false)",
            "insert into t_wf_archiveservice (fid, fnumber, fstate) values (1, 'S1', 'waiting')");
        // The job starts disabled; after a successful delete it is enabled, because a waiting
        // service remains.
        assertEquals("log: wf_archiveservice 删除: 操作成功。\n", out(() -> afterDelete(true)));
        assertEquals("{FENABLE=true}", query("select fenable from t_sch_job"));
        sql("update t_wf_archiveservice set fstate = 'finished'");
        // With only a finished service left, the next successful delete disables the job.
        afterDelete(true);
        assertEquals("{FENABLE=false}", query("select fenable from t_sch_job"));
        sql("update t_wf_archiveservice set fstate = 'running'");
        // A failed delete neither logs nor touches the job, although the running service would
        // enable it.
        assertEquals("", out(() -> afterDelete(false)));
        assertEquals("{FENABLE=false}", query("select fenable from t_sch_job"));
    }

    @Test
    void failReasonOpensLogTabThenActivatesIt() {
        view.getSelectedRows().add(new ListSelectedRow(7L));
        Runnable click = () -> plugin.billListHyperLinkClick(
            new HyperLinkClickArgs(new HyperLinkClickEvent(new BillList(view.getSelectedRows()), "failreason")));
        // The first click opens service 7's schedule log list in a new tab with page id
        // wf_archiveservice_7_1; the second click only activates that page.
        assertEquals("form: bos_list NewTabPage target=_submaintab_ page=wf_archiveservice_7_1 {} list of wf_archivelog "
            + "\"归档服务调度日志\" filter farchiveserviceid = ? [7]\nactivate: wf_archiveservice_7_1\n", out(() -> {
                click.run();
                click.run();
            }));
    }

    /**
     * Stands in for the platform finishing a delete with the given outcome.
     */
    private void afterDelete(boolean success) {
        plugin.afterDoOperation(new AfterDoOperationEventArgs("delete", new Delete(), new OperationResult(success)));
    }

    /**
     * Replaces args on every call, so its cancel flag reflects only this operation.
     */
    private String before(Object operation) {
        args = new BeforeDoOperationEventArgs(operation);
        return out(() -> plugin.beforeDoOperation(args));
    }

    private static String service(long id) {
        return query("select fstate, fprogress, ffailreason from t_wf_archiveservice where fid = " + id);
    }

    /**
     * Returns the text form of the first result row, which the tests compare as a whole.
     */
    private static String query(String sql) {
        return DB.queryDataSet("test", DBRoute.workflow, sql).next().toString();
    }

    private static void sql(String... statements) {
        for (String statement : statements) {
            DB.execute(DBRoute.workflow, statement);
        }
    }

    /**
     * Restores System.out in finally, so a throwing handler cannot leave later output captured.
     */
    private static String out(Runnable run) {
        PrintStream console = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            run.run();
        } finally {
            System.setOut(console);
        }
        return bytes.toString();
    }
}

package kd.bos.message.archive.utils;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.message.archive.enumeration.MessageArchiveState;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;

public class MessageArchiveUtil {

    /** The platform's schedule job that runs archiving. */
    private static final String ARCHIVE_JOB = "wf_archive_job";

    /** True once the historic comment repair has finished. */
    public static boolean isHistoricDataRepairDone() {
        return "true".equals(WfConfigurationUtil.getConfigCenterVal("workflow.hitaskinst.repaireHiCommentComplete"));
    }

    /** Enables the archive job while some service waits or runs, and disables it when none does. */
    public static void operateScheduleJob() {
        QFilter filter = new QFilter("state", "in",
            new String[] {MessageArchiveState.ARCHIVEWILL.getValue(), MessageArchiveState.ARCHIVEING.getValue()});
        boolean enable = QueryServiceHelper.queryOne("wf_archiveservice", "id", new QFilter[] {filter}) != null;
        DB.execute(DBRoute.workflow, "update t_sch_job set fenable = ? where fnumber = ?", enable, ARCHIVE_JOB);
    }
}

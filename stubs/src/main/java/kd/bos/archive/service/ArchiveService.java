/* Stand-in for the archive service: answers from its own tables t_arc_databasezone and t_arc_taskresult. */
package kd.bos.archive.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.archive.api.dto.ArchiveDatabase;
import kd.bos.archive.api.dto.ScheduleResultInfo;
import kd.bos.archive.api.dto.TaskResultInfo;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfUtils;

public class ArchiveService {

    public List<ArchiveDatabase> getAllDatabaseZones() {
        List<ArchiveDatabase> zones = new ArrayList<>();
        for (Row row : DB.queryDataSet("zones", DBRoute.workflow, "select fnumber, froutekey from t_arc_databasezone order by fid")) {
            zones.add(new ArchiveDatabase(row.getString("fnumber"), row.getString("froutekey")));
        }
        return zones;
    }

    /** The task results of each schedule asked for that has any. */
    public List<ScheduleResultInfo> getArchiveResult(List<Long> scheduleIds) {
        Map<Long, List<TaskResultInfo>> tasks = new LinkedHashMap<>();
        for (Row row : DB.queryDataSet("results", DBRoute.workflow, "select * from t_arc_taskresult where fscheduleid in ("
            + WfUtils.getQuestionMarkList(scheduleIds.size()) + ") order by fscheduleid, ftaskid", scheduleIds.toArray())) {
            tasks.computeIfAbsent(row.getLong("fscheduleid"), id -> new ArrayList<>()).add(new TaskResultInfo(
                row.getLong("fscheduleid"), row.getLong("ftaskid"), row.getString("fentityname"),
                row.getString("frootentityname"), row.getString("fresult"), row.getString("farchiveroute"), row.getLong("fcount")));
        }
        List<ScheduleResultInfo> results = new ArrayList<>();
        for (List<TaskResultInfo> list : tasks.values()) {
            results.add(new ScheduleResultInfo(list));
        }
        return results;
    }
}

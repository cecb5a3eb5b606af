/* Stand-in for the archive service's result of one schedule: its task results. */
package kd.bos.archive.api.dto;

import java.util.List;

public class ScheduleResultInfo {

    private final List<TaskResultInfo> taskResultInfoList;

    public ScheduleResultInfo(List<TaskResultInfo> taskResultInfoList) {
        this.taskResultInfoList = taskResultInfoList;
    }

    public List<TaskResultInfo> getTaskResultInfoList() {
        return taskResultInfoList;
    }
}

/* Stand-in for the archive service's result of one entity's archive task. */
package kd.bos.archive.api.dto;

public class TaskResultInfo {

    private final Long scheduleRcdId;
    private final Long taskId;
    private final String entityName;
    private final String rootEntityName;
    private final String result;
    private final String archiveRoute;
    private final Long count;

    public TaskResultInfo(Long scheduleRcdId, Long taskId, String entityName, String rootEntityName, String result,
        String archiveRoute, Long count) {
        this.scheduleRcdId = scheduleRcdId;
        this.taskId = taskId;
        this.entityName = entityName;
        this.rootEntityName = rootEntityName;
        this.result = result;
        this.archiveRoute = archiveRoute;
        this.count = count;
    }

    public Long getScheduleRcdId() {
        return scheduleRcdId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getRootEntityName() {
        return rootEntityName;
    }

    public String getResult() {
        return result;
    }

    public String getArchiveRoute() {
        return archiveRoute;
    }

    public Long getCount() {
        return count;
    }
}

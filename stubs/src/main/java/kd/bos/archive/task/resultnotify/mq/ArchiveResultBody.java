/* Stand-in for the archive service's result message of one entity's archive task. */
package kd.bos.archive.task.resultnotify.mq;

public class ArchiveResultBody {

    private final String entityName;
    private final String rootEntityName;
    private final String result;
    private final Long scheduleRcdId;
    private final Long count;

    public ArchiveResultBody(String tenantId, String accountId, String entityName, String rootEntityName, String result,
        Long scheduleRcdId, Long taskId, String archiveRoute, Long count) {
        this.entityName = entityName;
        this.rootEntityName = rootEntityName;
        this.result = result;
        this.scheduleRcdId = scheduleRcdId;
        this.count = count;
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

    public Long getScheduleRcdId() {
        return scheduleRcdId;
    }

    public Long getCount() {
        return count;
    }
}

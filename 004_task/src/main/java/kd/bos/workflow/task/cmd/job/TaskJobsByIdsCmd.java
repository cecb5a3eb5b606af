/*
 * Reads sync rows by id through the manager, loading only the named fields. Ids with no row are
 * left out, and the list is cast unchecked to the caller's entity type.
 */
package kd.bos.workflow.task.cmd.job;

import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.task.entity.TaskJobEntityManager;

/**
 * Reads the sync rows of the given ids with the given fields.
 */
public class TaskJobsByIdsCmd<T extends Entity> implements Command<List<T>> {

    private List<Long> ids;
    private String fields;

    public TaskJobsByIdsCmd(List<Long> ids, String fields) {
        this.ids = ids;
        this.fields = fields;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<T> execute(CommandContext commandContext) {
        TaskJobEntityManager taskJobEntityManager = (TaskJobEntityManager) commandContext
                .getEntityManager(TaskJobEntityManager.class);
        // The unchecked cast holds at use only when T is TaskJobEntity or one of its supertypes.
        return (List<T>) taskJobEntityManager.getTaskJobsByIds(ids, fields);
    }
}

/*
 * Stand-in for the workflow engine's task service on the tables: "between time" means
 * start <= time < end; the update methods save what they are given.
 */
package kd.bos.workflow.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class TaskService {

    public List<CommentEntity> getTaskCommentsBetweenTime(Date start, Date end, String orderBy, int limit, Boolean history) {
        return load("wf_hicomment", between("time", start, end), orderBy, limit, object -> () -> object);
    }

    public List<HistoricTaskInstanceEntity> getHistoricTasks(List<Long> ids) {
        return load("wf_hitaskinst", new QFilter[] {new QFilter("id", "in", ids)}, null, -1, object -> () -> object);
    }

    public List<HistoricIdentityLinkEntity> getParticipantInfoByTaskIds(List<Long> taskIds) {
        return load("wf_hiparticipant", new QFilter[] {new QFilter("taskId", "in", taskIds)}, null, -1, object -> () -> object);
    }

    public void updateHicommentsData(List<CommentEntity> comments, int batchSize) {
        comments.forEach(comment -> ORM.save(comment.getDynamicObject()));
    }

    public List<IdentityLinkEntity> getTaskIdentityLinkEntityBetweenTime(Date start, Date end, String orderBy, int limit) {
        return load("wf_participant", between("createDate", start, end), orderBy, limit, object -> () -> object);
    }

    public List<TaskEntity> findTasksByFilter(QFilter[] filters) {
        return load("wf_task", filters, null, -1, object -> () -> object);
    }

    /** Saves the links, then writes each link's extension values into the columns the field map names. */
    public void updateIdentityLinkEntityData(List<IdentityLinkEntity> links, int batchSize, Map<String, String> fieldMap,
        Map<Long, List<Object>> extendValues) {
        for (IdentityLinkEntity link : links) {
            ORM.save(link.getDynamicObject());
            List<Object> values = extendValues.get(link.getId());
            if (values != null) {
                List<Object> params = new ArrayList<>(values);
                params.add(link.getId());
                DB.execute(DBRoute.workflow, "update t_wf_participant set " + String.join(" = ?,", fieldMap.values())
                    + " = ? where fid = ?", params.toArray());
            }
        }
    }

    private static QFilter[] between(String field, Date start, Date end) {
        return new QFilter[] {new QFilter(field, ">=", start), new QFilter(field, "<", end)};
    }

    private static <T extends Entity> List<T> load(String entity, QFilter[] filters, String orderBy, int limit,
        Function<DynamicObject, T> wrap) {
        List<T> entities = new ArrayList<>();
        for (DynamicObject object : ORM.load(entity, null, filters, orderBy, limit)) {
            entities.add(wrap.apply(object));
        }
        return entities;
    }
}

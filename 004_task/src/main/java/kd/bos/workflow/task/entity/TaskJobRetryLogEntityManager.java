/*
 * Saves a retry log entry by writing its wrapped object.
 */
package kd.bos.workflow.task.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TaskJobRetryLogEntityManager {

    public void insert(TaskJobRetryLogEntity entity) {
        SaveServiceHelper.save(new DynamicObject[] {entity.getDynamicObject()});
    }
}

/*
 * A retry log entry backed by its own new wf_taskjobretrylog object, created when the instance is
 * built.
 */
package kd.bos.workflow.task.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TaskJobRetryLogEntityImpl implements TaskJobRetryLogEntity {

    public static final String ENTITY_NUMBER = "wf_taskjobretrylog";

    private final DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NUMBER);

    @Override
    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }
}

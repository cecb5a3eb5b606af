/*
 * Two static helpers for support jobs: one writes a config centre value found by type and key, the
 * other checks whether a string has integer form.
 */
package kd.bos.workflow.support.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class WfSupportUtil {

    /**
     * Sets the config centre row of this type and key, inserting it when there is none.
     */
    public static void updateWfConfCenterInfo(String type, String key, String value, String description) {
        DynamicObject confCenter = BusinessDataServiceHelper.loadSingle("wf_confcenter", "id,value,description",
            new QFilter[] {new QFilter("type", "=", type), new QFilter("key", "=", key)});
        // Type and key are set only on a new row; an existing row keeps them, and its value and
        // description are replaced.
        if (confCenter == null) {
            confCenter = BusinessDataServiceHelper.newDynamicObject("wf_confcenter");
            confCenter.set("type", type);
            confCenter.set("key", key);
        }
        confCenter.set("value", value);
        confCenter.set("description", description);
        SaveServiceHelper.save(new DynamicObject[] {confCenter});
    }

    /**
     * Accepts an optional minus followed by one or more digits. "-12" passes; "+5", "1.0" and null
     * fail. The number of digits is not limited.
     */
    public static boolean isInteger(String value) {
        return value != null && value.matches("-?\\d+");
    }
}

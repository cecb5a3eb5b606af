/* Stand-in for the workflow engine's configuration: the config centre rows of t_wf_confcenter. */
package kd.bos.workflow.engine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WfConfigurationUtil {

    public static Object getConfigCenterVal(String key) {
        DynamicObject row = QueryServiceHelper.queryOne("wf_confcenter", "value", new QFilter[] {new QFilter("key", "=", key)});
        return row == null ? null : row.get("value");
    }

    public static boolean isEnableArchive() {
        return "true".equals(getConfigCenterVal("workflow.archive.enable"));
    }

    public static boolean useCleanFrame() {
        return "true".equals(getConfigCenterVal("workflow.runtime.usecleanFrame"));
    }

    public static boolean isAllowExtendTaskFields() {
        return "true".equals(getConfigCenterVal("workflow.task.allowExtendTaskFields"));
    }
}

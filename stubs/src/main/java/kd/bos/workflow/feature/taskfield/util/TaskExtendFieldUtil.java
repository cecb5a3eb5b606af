/* Stand-in for the workflow engine's task extension fields: a wf_task field whose name starts with ext. */
package kd.bos.workflow.feature.taskfield.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class TaskExtendFieldUtil {

    public static boolean isBusinessMappingExtField(IDataEntityProperty property) {
        return property.getName().startsWith("ext");
    }
}

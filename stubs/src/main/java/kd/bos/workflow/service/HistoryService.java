/* Stand-in for the workflow engine's history service: compacting records each instance in t_wf_historicproccompact. */
package kd.bos.workflow.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HistoryService {

    public void compactFinishedProcessDatas(List<Long> processInstanceIds) {
        for (Long processInstanceId : processInstanceIds) {
            DynamicObject compact = BusinessDataServiceHelper.newDynamicObject("wf_historicproccompact");
            compact.set("processInstanceId", processInstanceId);
            ORM.save(compact);
        }
    }
}

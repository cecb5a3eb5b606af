/* Stand-in for the workflow engine's historic task (wf_hitaskinst), over a DynamicObject. */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface HistoricTaskInstanceEntity extends Entity {

    default String getBillNo() { return getDynamicObject().getString("billNo"); }
    default String getEntityName() { return getDynamicObject().getString("entityName"); }
    default ILocaleString getSenderNameFormat() { return getDynamicObject().getLocaleString("senderNameFormat"); }
    default Long getStarterId() { return (Long) getDynamicObject().get("starterId"); }
    default ILocaleString getPresentAssignee() { return getDynamicObject().getLocaleString("presentAssignee"); }
    default String getProcessingPage() { return getDynamicObject().getString("processingPage"); }
    default String getProcessingMobilePage() { return getDynamicObject().getString("processingMobilePage"); }
    default String getHandleState() { return getDynamicObject().getString("handleState"); }
    default String getCategory() { return getDynamicObject().getString("category"); }
    default ILocaleString getSenderName() { return getDynamicObject().getLocaleString("senderName"); }
    default Date getCreateDate() { return getDynamicObject().getDate("createDate"); }
    default String getExecutionType() { return getDynamicObject().getString("executionType"); }
    default Boolean isDisplay() { return (Boolean) getDynamicObject().get("display"); }
    default String getEndType() { return getDynamicObject().getString("endType"); }
    default String getBillType() { return getDynamicObject().getString("billType"); }
    default ILocaleString getStartName() { return getDynamicObject().getLocaleString("startName"); }
    default ILocaleString getStartNameFormat() { return getDynamicObject().getLocaleString("startNameFormat"); }
    default ILocaleString getSubject() { return getDynamicObject().getLocaleString("subject"); }
}

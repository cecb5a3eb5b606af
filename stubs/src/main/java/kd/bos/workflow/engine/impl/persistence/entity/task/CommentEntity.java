/* Stand-in for the workflow engine's comment (wf_hicomment), over a DynamicObject. */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface CommentEntity extends Entity {

    default Long getTaskId() { return (Long) getDynamicObject().get("taskId"); }
    default Date getTime() { return getDynamicObject().getDate("time"); }
    default Long getUserId() { return (Long) getDynamicObject().get("userId"); }
    default ILocaleString getCurrentSubject() { return getDynamicObject().getLocaleString("currentSubject"); }
    default void setCurrentSubject(ILocaleString value) { getDynamicObject().set("currentSubject", value); }
    default void setBillNo(String value) { getDynamicObject().set("billNo", value); }
    default void setEntityName(String value) { getDynamicObject().set("entityName", value); }
    default void setSenderNameFormat(ILocaleString value) { getDynamicObject().set("senderNameFormat", value); }
    default void setStarterId(Long value) { getDynamicObject().set("starterId", value); }
    default void setPresentAssignee(ILocaleString value) { getDynamicObject().set("presentAssignee", value); }
    default void setProcessingPage(String value) { getDynamicObject().set("processingPage", value); }
    default void setProcessingMobilePage(String value) { getDynamicObject().set("processingMobilePage", value); }
    default void setHandleState(String value) { getDynamicObject().set("handleState", value); }
    default void setCategory(String value) { getDynamicObject().set("category", value); }
    default void setSenderName(ILocaleString value) { getDynamicObject().set("senderName", value); }
    default void setCreateDate(Date value) { getDynamicObject().set("createDate", value); }
    default void setExecutionType(String value) { getDynamicObject().set("executionType", value); }
    default void setDisplay(Boolean value) { getDynamicObject().set("display", value); }
    default void setEndType(String value) { getDynamicObject().set("endType", value); }
    default void setBillType(String value) { getDynamicObject().set("billType", value); }
    default void setStartName(ILocaleString value) { getDynamicObject().set("startName", value); }
    default void setStartNameFormat(ILocaleString value) { getDynamicObject().set("startNameFormat", value); }
    default void setDelegateId(Long value) { getDynamicObject().set("delegateId", value); }
}

/* Stand-in for the workflow engine's participant (wf_participant), over a DynamicObject. */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface IdentityLinkEntity extends Entity {

    default Long getTaskId() { return (Long) getDynamicObject().get("taskId"); }
    default Date getCreateDate() { return getDynamicObject().getDate("createDate"); }
    default ILocaleString getCurrentSubject() { return getDynamicObject().getLocaleString("currentSubject"); }
    default void setCurrentSubject(ILocaleString value) { getDynamicObject().set("currentSubject", value); }
    default void setName(String value) { getDynamicObject().set("name", value); }
    default void setTaskDisplay(Boolean value) { getDynamicObject().set("taskDisplay", value); }
    default void setExecutionId(Long value) { getDynamicObject().set("executionId", value); }
    default void setTaskDefinitionKey(String value) { getDynamicObject().set("taskDefinitionKey", value); }
    default void setMobileFormKey(String value) { getDynamicObject().set("mobileFormKey", value); }
    default void setCategory(String value) { getDynamicObject().set("category", value); }
    default void setEntityNumber(String value) { getDynamicObject().set("entityNumber", value); }
    default void setEntityName(String value) { getDynamicObject().set("entityName", value); }
    default void setBusinessKey(String value) { getDynamicObject().set("businessKey", value); }
    default void setProcessingMobilePage(String value) { getDynamicObject().set("processingMobilePage", value); }
    default void setProcessingPage(String value) { getDynamicObject().set("processingPage", value); }
    default void setSenderId(Long value) { getDynamicObject().set("senderId", value); }
    default void setSenderName(String value) { getDynamicObject().set("senderName", value); }
    default void setStartName(String value) { getDynamicObject().set("startName", value); }
    default void setSenderNameFormat(String value) { getDynamicObject().set("senderNameFormat", value); }
    default void setStartNameFormat(String value) { getDynamicObject().set("startNameFormat", value); }
    default void setTaskState(String value) { getDynamicObject().set("taskState", value); }
    default void setBillNo(String value) { getDynamicObject().set("billNo", value); }
    default void setStarterId(Long value) { getDynamicObject().set("starterId", value); }
    default void setEndType(String value) { getDynamicObject().set("endType", value); }
    default void setParticipantName(String value) { getDynamicObject().set("participantName", value); }
    default void setGroupNumber(String value) { getDynamicObject().set("groupNumber", value); }
    default void setBillType(String value) { getDynamicObject().set("billType", value); }
    default void setBizTraceNo(String value) { getDynamicObject().set("bizTraceNo", value); }
    default void setProcessType(String value) { getDynamicObject().set("processType", value); }
    default void setBusinessDate(Date value) { getDynamicObject().set("businessDate", value); }
    default void setBusinessNumber(BigDecimal value) { getDynamicObject().set("businessNumber", value); }
    default void setBusinessFormat(String value) { getDynamicObject().set("businessFormat", value); }
    default void setBusinessStr1(String value) { getDynamicObject().set("businessStr1", value); }
    default void setBusinessStr2(String value) { getDynamicObject().set("businessStr2", value); }
    default void setBusinessDate2(Date value) { getDynamicObject().set("businessDate2", value); }
    default void setBusinessNumber2(BigDecimal value) { getDynamicObject().set("businessNumber2", value); }
    default void setBusinessMulStr1(String value) { getDynamicObject().set("businessMulStr1", value); }
    default void setBusinessMulStr2(String value) { getDynamicObject().set("businessMulStr2", value); }
    default void setBizType(String value) { getDynamicObject().set("bizType", value); }
    default void setSource(String value) { getDynamicObject().set("source", value); }
}

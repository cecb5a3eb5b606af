/* Stand-in for the workflow engine's task (wf_task), over a DynamicObject. */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface TaskEntity extends Entity {

    default String getName() { return getDynamicObject().getString("name"); }
    default Boolean isDisplay() { return (Boolean) getDynamicObject().get("display"); }
    default Long getExecutionId() { return (Long) getDynamicObject().get("executionId"); }
    default String getTaskDefinitionKey() { return getDynamicObject().getString("taskDefinitionKey"); }
    default String getMobileFormKey() { return getDynamicObject().getString("mobileFormKey"); }
    default String getCategory() { return getDynamicObject().getString("category"); }
    default String getEntityNumber() { return getDynamicObject().getString("entityNumber"); }
    default String getEntityName() { return getDynamicObject().getString("entityName"); }
    default String getBusinessKey() { return getDynamicObject().getString("businessKey"); }
    default String getProcessingMobilePage() { return getDynamicObject().getString("processingMobilePage"); }
    default String getProcessingPage() { return getDynamicObject().getString("processingPage"); }
    default Long getSenderId() { return (Long) getDynamicObject().get("senderId"); }
    default String getSenderName() { return getDynamicObject().getString("senderName"); }
    default String getStartName() { return getDynamicObject().getString("startName"); }
    default String getSenderNameFormat() { return getDynamicObject().getString("senderNameFormat"); }
    default String getStartNameFormat() { return getDynamicObject().getString("startNameFormat"); }
    default String getHandleState() { return getDynamicObject().getString("handleState"); }
    default boolean isActive() { return getDynamicObject().getBoolean("active"); }
    default Integer getSuspensionState() { return (Integer) getDynamicObject().get("suspensionState"); }
    default String getBillNo() { return getDynamicObject().getString("billNo"); }
    default Long getStarterId() { return (Long) getDynamicObject().get("starterId"); }
    default String getEndType() { return getDynamicObject().getString("endType"); }
    default String getParticipantName() { return getDynamicObject().getString("participantName"); }
    default String getGroupNumber() { return getDynamicObject().getString("groupNumber"); }
    default String getBillType() { return getDynamicObject().getString("billType"); }
    default String getBizTraceNo() { return getDynamicObject().getString("bizTraceNo"); }
    default String getProcessType() { return getDynamicObject().getString("processType"); }
    default Date getBusinessDate() { return getDynamicObject().getDate("businessDate"); }
    default BigDecimal getBusinessNumber() { return (BigDecimal) getDynamicObject().get("businessNumber"); }
    default String getBusinessFormat() { return getDynamicObject().getString("businessFormat"); }
    default String getBusinessStr1() { return getDynamicObject().getString("businessStr1"); }
    default String getBusinessStr2() { return getDynamicObject().getString("businessStr2"); }
    default Date getBusinessDate2() { return getDynamicObject().getDate("businessDate2"); }
    default BigDecimal getBusinessNumber2() { return (BigDecimal) getDynamicObject().get("businessNumber2"); }
    default String getBusinessMulStr1() { return getDynamicObject().getString("businessMulStr1"); }
    default String getBusinessMulStr2() { return getDynamicObject().getString("businessMulStr2"); }
    default ILocaleString getSubject() { return getDynamicObject().getLocaleString("subject"); }
    default String getYzjGroupId() { return getDynamicObject().getString("yzjGroupId"); }
    default String getSource() { return getDynamicObject().getString("source"); }
}

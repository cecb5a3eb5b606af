/* Stand-in for the workflow engine's historic participant (wf_hiparticipant), over a DynamicObject. */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface HistoricIdentityLinkEntity extends Entity {

    default Long getTaskId() { return (Long) getDynamicObject().get("taskId"); }
    default Long getUserId() { return (Long) getDynamicObject().get("userId"); }
    default Long getDelegateId() { return (Long) getDynamicObject().get("delegateId"); }
}

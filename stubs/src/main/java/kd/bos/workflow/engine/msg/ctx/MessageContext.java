/* Stand-in for the workflow engine's message context: the process, task and business data of a message. */
package kd.bos.workflow.engine.msg.ctx;

public class MessageContext {

    private Long processInstanceId;
    private Long taskId;
    private String businessKey;

    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }
}

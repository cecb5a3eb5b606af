/* Stand-in for the workflow engine's execution as its listeners see it. */
package kd.bos.workflow.api;

public interface AgentExecution {

    String getEntityNumber();

    Long getCurrentTaskId();

    AgentTask getCurrentTask();

    WorkflowElement getCurrentFlowElement();

    void setVariable(String name, Object value);
}

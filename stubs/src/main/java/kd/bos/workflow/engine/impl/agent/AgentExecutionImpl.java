/* Stand-in for the workflow engine's execution: entity number, current task and node, variables. */
package kd.bos.workflow.engine.impl.agent;

import java.util.Map;

import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.WorkflowElement;

public class AgentExecutionImpl implements AgentExecution {

    private final String entityNumber;
    private final Long currentTaskId;
    private final AgentTask currentTask;
    private final WorkflowElement currentFlowElement;
    private final Map<String, Object> variables;

    public AgentExecutionImpl(String entityNumber, Long currentTaskId, AgentTask currentTask,
        WorkflowElement currentFlowElement, Map<String, Object> variables) {
        this.entityNumber = entityNumber;
        this.currentTaskId = currentTaskId;
        this.currentTask = currentTask;
        this.currentFlowElement = currentFlowElement;
        this.variables = variables;
    }

    public String getEntityNumber() { return entityNumber; }
    public Long getCurrentTaskId() { return currentTaskId; }
    public AgentTask getCurrentTask() { return currentTask; }
    public WorkflowElement getCurrentFlowElement() { return currentFlowElement; }
    public Map<String, Object> getVariables() { return variables; }

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }
}

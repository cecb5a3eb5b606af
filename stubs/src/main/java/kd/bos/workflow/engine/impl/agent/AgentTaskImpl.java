/* Stand-in for the workflow engine's task: its variables. */
package kd.bos.workflow.engine.impl.agent;

import java.util.Map;

import kd.bos.workflow.api.AgentTask;

public class AgentTaskImpl implements AgentTask {

    private final Map<String, Object> variables;

    public AgentTaskImpl(Map<String, Object> variables) {
        this.variables = variables;
    }

    public Object getVariable(String name) {
        return variables.get(name);
    }
}

/* Stand-in for the workflow engine's task as its listeners see it. */
package kd.bos.workflow.api;

public interface AgentTask {

    Object getVariable(String name);
}

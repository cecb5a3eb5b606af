/* Stand-in for the workflow engine's execution listener, called on a node's events. */
package kd.bos.workflow.api;

public interface ExecutionListener {

    void notify(AgentExecution execution);
}

/* Stand-in for the workflow engine's process node (flow element). */
package kd.bos.workflow.api;

public interface WorkflowElement {

    String getType();

    String getId();

    String getName();

    Object getCustomPropValue(String name);
}

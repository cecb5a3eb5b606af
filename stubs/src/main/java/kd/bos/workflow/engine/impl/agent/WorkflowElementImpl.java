/* Stand-in for the workflow engine's process node: type, id, name and custom properties. */
package kd.bos.workflow.engine.impl.agent;

import java.util.Map;

import kd.bos.workflow.api.WorkflowElement;

public class WorkflowElementImpl implements WorkflowElement {

    private final String type;
    private final String id;
    private final String name;
    private final Map<String, Object> customProps;

    public WorkflowElementImpl(String type, String id, String name, Map<String, Object> customProps) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.customProps = customProps;
    }

    public String getType() { return type; }
    public String getId() { return id; }
    public String getName() { return name; }

    public Object getCustomPropValue(String name) {
        return customProps.get(name);
    }
}

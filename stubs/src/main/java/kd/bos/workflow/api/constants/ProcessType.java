/* Stand-in for the workflow engine's process types. */
package kd.bos.workflow.api.constants;

public enum ProcessType {
    AuditFlow, BizFlow
}

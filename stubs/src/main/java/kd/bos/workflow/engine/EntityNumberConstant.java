/* Stand-in for the workflow engine's entity numbers: the to-do sync rows (task jobs). */
package kd.bos.workflow.engine;

public class EntityNumberConstant {

    public static String getTaskJobEntityNumber() {
        return "wf_taskjob";
    }
}

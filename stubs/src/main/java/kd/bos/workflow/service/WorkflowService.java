/* Stand-in for the workflow engine's service: its task, history and management services. */
package kd.bos.workflow.service;

public class WorkflowService {

    private final TaskService taskService = new TaskService();
    private final HistoryService historyService = new HistoryService();
    private final ManagementService managementService = new ManagementService();

    public TaskService getTaskService() {
        return taskService;
    }

    public HistoryService getHistoryService() {
        return historyService;
    }

    public ManagementService getManagementService() {
        return managementService;
    }
}

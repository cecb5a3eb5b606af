/*
 * Returned by HistoryRepairTaskExecutor.execute. The tests feed require back into the next call's
 * param, and they call again while the state is RUNNING.
 */
package kd.bos.workflow.support.model;

import java.util.Map;

/**
 * 历史数据修复任务的结果：状态和下次执行需要的位置
 */
public class HistoryRepairTaskResult {

    private RepairTaskState state;
    private Map<String, Object> require;

    public RepairTaskState getState() {
        return state;
    }

    public void setState(RepairTaskState state) {
        this.state = state;
    }

    public Map<String, Object> getRequire() {
        return require;
    }

    public void setRequire(Map<String, Object> require) {
        this.require = require;
    }
}

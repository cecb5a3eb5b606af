/*
 * Outcome of one repair call, carried by HistoryRepairTaskResult.getState.
 */
package kd.bos.workflow.support.model;

/**
 * 历史数据修复任务的状态
 */
public enum RepairTaskState {
    FINISHED, RUNNING, TOHANDLE
}

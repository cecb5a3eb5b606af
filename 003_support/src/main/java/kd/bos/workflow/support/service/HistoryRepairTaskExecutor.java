/*
 * One call of a resumable repair: it takes a param and returns state plus resume position.
 */
package kd.bos.workflow.support.service;

import kd.bos.workflow.support.model.HistoryRepairTaskParam;
import kd.bos.workflow.support.model.HistoryRepairTaskResult;

/**
 * 历史数据修复任务执行器
 */
public interface HistoryRepairTaskExecutor {

    HistoryRepairTaskResult execute(HistoryRepairTaskParam param) throws Exception;
}

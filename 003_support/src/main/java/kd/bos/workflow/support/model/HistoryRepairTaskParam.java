/*
 * Plain mutable holder passed to HistoryRepairTaskExecutor.execute. In the support tests, require
 * is null on a first call and afterwards holds the require of the previous call's result.
 */
package kd.bos.workflow.support.model;

import java.util.Map;

/**
 * 历史数据修复任务的参数：执行次数、单次数量和上次执行留下的位置
 */
public class HistoryRepairTaskParam {

    private int times;
    private int limitSize;
    private Map<String, Object> require;

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public int getLimitSize() {
        return limitSize;
    }

    public void setLimitSize(int limitSize) {
        this.limitSize = limitSize;
    }

    public Map<String, Object> getRequire() {
        return require;
    }

    public void setRequire(Map<String, Object> require) {
        this.require = require;
    }
}

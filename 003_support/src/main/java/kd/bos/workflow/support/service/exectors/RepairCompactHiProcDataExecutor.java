/*
 * Compacts finished audit-flow and business-flow process instances in wf_hiprocinst, walking
 * forward through their endTime in windows of a set number of days. execute calls compactProcData
 * up to a set number of times. Each call runs initExeDates to fill the startExeDate, lastExeDate
 * and maxExeDate fields, then reads the window oldest first and passes ids in batches of 50 to
 * disposePartData. The require map carries the next start and the fixed upper bound as epoch
 * milliseconds between runs. A run ends as RUNNING while that bound is not yet reached.
 */
package kd.bos.workflow.support.service.exectors;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.support.model.HistoryRepairTaskParam;
import kd.bos.workflow.support.model.HistoryRepairTaskResult;
import kd.bos.workflow.support.model.RepairTaskState;
import kd.bos.workflow.support.service.HistoryRepairTaskExecutor;

/**
 * 清理框架-清理历史流程数据
 */
public class RepairCompactHiProcDataExecutor implements HistoryRepairTaskExecutor {

    /**
     * 日志
     */
    private Log logger = LogFactory.getLog(RepairCompactHiProcDataExecutor.class);
    /**
     * Keys in require. Both values are stored as Long epoch milliseconds and read back by cast in
     * initExeDates.
     */
    private static final String START_EXE_DATE = "startExeDate";
    private static final String MAX_EXE_DATE = "maxExeDate";
    /**
     *上一次执行结束的时间. 
     */
    private Date startExeDate;
    /**
     * 本次执行的结束时间.
     */
    private Date lastExeDate;
    /**
     * 本次任务压缩的最晚时间.
     */
    private Date maxExeDate;
    /**
     * All compaction goes through the history service reached from this workflow service.
     */
    WorkflowService wfService = (WorkflowService)ServiceFactory.getService(WorkflowService.class);

    @Override
    public HistoryRepairTaskResult execute(HistoryRepairTaskParam param) throws Exception {
        logger.info("历史流程数据压缩开始！");
        HistoryRepairTaskResult result = new HistoryRepairTaskResult();
        
        //判断压缩框架是否开启
        if (!WfConfigurationUtil.useCleanFrame()) {
            result.setState(RepairTaskState.FINISHED);
            logger.info(String.format("历史流程数据压缩结束，清理框架参数[%s]未开启！",
                "workflow.runtime.usecleanFrame"));
            return result;
        }
        // 执行次数，默认是20次
        int times = (param.getTimes() == 0) ? 20 : param.getTimes();
        // 单次执行的天数，默认是3天
        int limitSize = (param.getLimitSize() == 0) ? 3 : param.getLimitSize();
        // The map is changed in place and returned in the result, so the next run resumes from the
        // stored start against the same stored upper bound.
        Map<String, Object> require = param.getRequire();
        if (require == null) {
            require = new HashMap<>(2);
        }

        for (int i = 0; i < times; i++) {
            // true means the walk has reached maxExeDate or there is nothing to compact, so the
            // loop stops early with FINISHED.
            if (compactProcData(require, limitSize)) {
                result.setRequire(require);
                result.setState(RepairTaskState.FINISHED);
                return result;
            }
        }
        result.setRequire(require);
        result.setState(RepairTaskState.RUNNING);
        logger.info("历史流程数据压缩结束!");
        return result;
    }

    /**
     * 历史流程实例数据压缩.
     * <ul>
     * <li>1.查询能够被压缩的历史流程（结束时间在本次范围内，流程类型是审批流或者业务流）.</li>
     * <li>2.分批次被压缩.</li>
     * <li>3.判断查询出来的历史流程没有能够被压缩的了，或者历史流程大于或等于 当前系统中流程最后一次被压缩的时间.</li>
     * <li>4.更新流程压缩的最新时间,最新的开始时间.</li>
     * </ul>
     * @param require 本次执行需要的参数.
     * @param limitSize 本次执行的时间限制
     * @return 如果返回值等于true，说明需要执行的任务已经完成。
     */
    private boolean compactProcData(Map<String, Object> require, int limitSize) {
        boolean result = false;
        //初始化开始时间和结束时间.
        initExeDates(require, limitSize);
        if (startExeDate == null) {
            return true;
        }
        logger.info(String.format("历史流程数据压缩进行中，[%s]-[%s]之间的历史流程数据将被压缩！", startExeDate, lastExeDate));
        // Keeps the computed window end, because lastExeDate is overwritten below with the endTime
        // of each row read.
        Date retentionDate = lastExeDate;
        QFilter[] filters = new QFilter[] {
            new QFilter("endTime", ">=", startExeDate),
            new QFilter("endTime", "<=", lastExeDate),
            new QFilter("processtype", "in",
                new String[] {ProcessType.AuditFlow.name(), ProcessType.BizFlow.name()})};

        int i = 0;
        List<Long> procInstIds = new ArrayList<>(10);
        //查询相关的历史流程实例数据，只关心流程实例id和结束时间
        String selectFeilds = String.format("%s,%s", "endTime",
            "processInstanceId");
        // At most 50000 rows are read, in ascending endTime, so lastExeDate ends as the latest
        // endTime actually read.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
            "RepairCompactHiProcDataExecutor.compactProcData", "wf_hiprocinst",
            selectFeilds, filters, String.format("%s asc", "endTime"), 50000)) {
            Row row = null;
            while (dataSet != null && dataSet.hasNext()) {
                i++;
                row = dataSet.next();
                procInstIds.add(row.getLong("processInstanceId"));
                lastExeDate = row.getDate("endTime");
                //50条数据，进行一次压缩操作
                if (i % 50 == 0) {
                    disposePartData(procInstIds);
                    procInstIds.clear();
                }
            }
            // An empty window moves startExeDate to the window end, and ends the task once that end
            // has reached maxExeDate.
            if (row == null) {
                require.put(START_EXE_DATE, retentionDate.getTime());
                return !retentionDate.before(maxExeDate);
            }
        }
        // Flushes the partial last batch, 20 ids in the 120-row example.
        if ((i % 50) > 0) {
            disposePartData(procInstIds);
        }
        logger.info(String.format("历史流程数据压缩进行中，[%s]-[%s]之间的历史流程数据已经被压缩！", startExeDate, lastExeDate));
        //查询结果小于50000数据条数，说明本次时间段[startExeDate - lastExeDate]的数据都被查询出来了，都能够被压缩
        if (i < 50000) {
            lastExeDate = retentionDate;
        }
        require.put(START_EXE_DATE, lastExeDate.getTime());
        // The task is done once the window end is at or after maxExeDate. Since initExeDates clips
        // the window end to maxExeDate, the last window ends exactly on it.
        if (!lastExeDate.equals(maxExeDate) && !lastExeDate.after(maxExeDate)) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Changes the caller's list in place. Ids already present in wf_historicproccompact are
     * removed, and only the rest are sent to compactFinishedProcessDatas. The caller clears the
     * list afterwards.
     */
    private void disposePartData(List<Long> procInstIds) {
        if (WfUtils.isNotEmptyForCollection(procInstIds)) {
            QFilter[] filters = new QFilter[] {
                new QFilter("processInstanceId", "in", procInstIds)};
            String selectFeilds = "processInstanceId";
            DynamicObjectCollection compactedProcs = QueryServiceHelper
                .query("wf_historicproccompact", selectFeilds, filters);
            for (DynamicObject dynObject : compactedProcs) {
                // Boxing with Long.valueOf makes this remove the matching element, not the element
                // at an index.
                procInstIds.remove(Long.valueOf(dynObject.getLong("processInstanceId")));
            }
        }
        if (!procInstIds.isEmpty()) {
            wfService.getHistoryService().compactFinishedProcessDatas(procInstIds);
        }
    }

    /**
     * 初始化最早时间，以及最新时间.
     * <ul>
     * <li>1.最晚时间（maxExeDate）默认是当前时间,之前已经存在的话，沿用已有的值.</li>
     * <li>2.最早时间（startExeDate）默认是wf_hiprocinst里面最早的有结束时间的数据，之前已经存在的话，沿用已有的值.</li>
     * <li>3.本次结束时间（lastExeDate）默认是 最早时间+limitsize（3天）（不超过最晚时间）</li>
     * </ul>
     * @param require 本次执行需要的参数.
     * @param limitSize 本次执行的时间限制.
     */
    private void initExeDates(Map<String, Object> require, int limitSize) {
        Calendar calendar = Calendar.getInstance();
        Long maxExeDateTime = (Long)require.get(MAX_EXE_DATE);
        Long startExeDateTime = (Long)require.get(START_EXE_DATE);
        // The upper bound is fixed to the time of the first run and stored, so later runs do not
        // chase instances finished after the task began.
        if (WfUtils.isEmpty(maxExeDateTime)) {
            maxExeDate = WfUtils.now();
            require.put(MAX_EXE_DATE, maxExeDate.getTime());
        } else {
            maxExeDate = new Date(maxExeDateTime.longValue());
        }
        // With no stored start, the earliest non-null endTime is taken. If there is none, the
        // method returns before any window is computed, and startExeDate is left as it was.
        if (WfUtils.isEmpty(startExeDateTime)) {
            // 查询最早的结束时间
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "RepairCompactHiProcDataExecutor.initExeDates", "wf_hiprocinst",
                "endTime",
                new QFilter[] {new QFilter("endTime", "is not null", null)},
                String.format("%s asc", "endTime"), 1)) {
                if (dataSet != null && dataSet.hasNext()) {
                    Row row = dataSet.next();
                    startExeDate = row.getDate("endTime");
                }else{
                    logger.info("系统中没有已结束的流程实例，流程压缩历史数据修复任务结束。");
                    return;
                }
            }
        } else {
            startExeDate = new Date(startExeDateTime.longValue());
        }
        // The window end is the start plus limitSize days, clipped to maxExeDate. For example, a
        // start of day D 10:00 with limitSize 3 gives day D+3 10:00, or maxExeDate if that is
        // earlier.
        calendar.setTime(startExeDate);
        calendar.add(Calendar.DAY_OF_MONTH, limitSize);
        lastExeDate = calendar.getTime();
        //最晚时间小于最新的执行时间
        if (lastExeDate.after(maxExeDate)) {
            lastExeDate = maxExeDate;
        }
    }

}

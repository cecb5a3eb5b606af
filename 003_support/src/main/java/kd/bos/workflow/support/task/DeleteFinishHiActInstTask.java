/*
 * Deletes activity-instance history (wf_hiactinst) for business-flow process instances that ended
 * before a retention cutoff. Settings and a resume position are read as JSON from one
 * wf_confcenter record, with defaults filled in for anything missing. The work walks forward
 * through process end times in windows of stepLength days. Each window deletes the activities of
 * up to stepLimitQuantity instances, in batches of 200. The resume position is shared through the
 * params map: each window writes its new starting date there, the loop reads it back, and
 * saveParams persists it as startingTime for the next run.
 */
package kd.bos.workflow.support.task;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.engine.WfUtils;

/**
 * 删除业务流已结束流程实例的活动实例历史数据
 **/
public class DeleteFinishHiActInstTask extends AbstractTask
{
    private static Log log = LogFactory.getLog(DeleteFinishHiActInstTask.class);

    private static final String WFCONFCENTER = "wf_confcenter";
    private static final String VALUE = "value";
    private static final String VALUE_STARTINGTIME = "startingTime";
    private static final String VALUE_STARTINGDATE = "startingDate";
    private static final String VALUE_MAXCLEANDATE = "maxCleanDate";
    private static final String VALUE_RETENTIONTIME = "retentionTime";
    private static final String VALUE_LIMITQUANTITY = "limitQuantity";
    private static final String VALUE_STEPLIMITQUANTITY = "stepLimitQuantity";
    private static final String VALUE_STEPLENGTH = "stepLength";
    private static final String KEY_DELETEFINISHHIACTINST = "workflow.schedule.DeleteFinishHiActInst";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException
    {
        Map<String, Object> params = getTaskParam();
        // Null means there is no stored position and no business-flow instance old enough, so
        // nothing is cleaned and nothing is saved.
        if (null == params)
        {
            return;
        }

        findAndCleanData(params);

        saveParams(params);
    }

    /**
     * 寻找满足条件的数据并且删除
     */
    private void findAndCleanData(Map<String, Object> params)
    {
        int limitQuantity = (int) params.get(VALUE_LIMITQUANTITY);
        int stepLimitQuantity = (int) params.get(VALUE_STEPLIMITQUANTITY);
        int stepLength = (int) params.get(VALUE_STEPLENGTH);

        int disposeTotal;
        int cleanCount = 0;
        int loopCount = 0;
        Date maxCleanDate = (Date) params.get(VALUE_MAXCLEANDATE);
        Date startingDate = (Date) params.get(VALUE_STARTINGDATE);
        // Each pass processes one window. The loop stops once the start date reaches maxCleanDate
        // or the total reaches limitQuantity. It also stops after 51 passes, because loopCount is
        // incremented before the <= 50 test.
        do
        {
            disposeTotal = executeEverySegment(params, stepLimitQuantity, stepLength, startingDate, maxCleanDate);
            // executeEverySegment returns its new start only through params, so the value is read
            // back here for the next window and for the loop test.
            startingDate = (Date) params.get(VALUE_STARTINGDATE);
            cleanCount = disposeTotal + cleanCount;
            loopCount++;
        } while (!startingDate.equals(maxCleanDate) && !startingDate.after(maxCleanDate)
                && cleanCount < limitQuantity && loopCount <= 50);
    }

    /**
     * 每阶段单独处理逻辑
     *
     * @return 本阶段处理的流程实例数
     */
    private int executeEverySegment(Map<String, Object> params, int stepLimitQuantity, int stepLength,
                                    Date startingDate, Date maxCleanDate)
    {
        // The window is [startingDate, startingDate + stepLength days), cut off at maxCleanDate.
        // With the default of 3 days, a start on day 10 gives an end on day 13.
        Date endingDate = getTargetTime(startingDate, stepLength);
        if (endingDate.after(maxCleanDate))
        {
            endingDate = maxCleanDate;
        }
        log.info(String.format("删除业务流已结束的活动实例数据Task-执行中，准备删除[%s-%s]之间的数据， ", startingDate.toString(), endingDate.toString()));

        String orderBys = String.format("%s asc", "endTime");
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("endTime", "<", endingDate));
        filters.add(new QFilter("endTime", ">=", startingDate));
        filters.add(new QFilter("processtype", "=", ProcessType.BizFlow.name()));

        String selectFieldStr = String.format("%s,%s", "id", "endTime");
        List<Object> procInstIds = new ArrayList<>(10);
        int i = 0;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("DefaultRegularTimeCleaner.executeEverySegment",
                "wf_hiprocinst", selectFieldStr, filters.toArray(new QFilter[0]), orderBys,
                stepLimitQuantity);)
        {
            Row row = null;
            while (dataSet != null && dataSet.hasNext())
            {
                i++;
                row = dataSet.next();
                procInstIds.add(row.get("id"));
                // Rows are ordered by endTime, so this tracks the latest end time read; it becomes
                // the next start if the window was not exhausted.
                startingDate = row.getDate("endTime");
                // Deletes activities for every 200 ids read. With 450 rows the groups are 200 and
                // 200 here, then the remaining 50 after the loop.
                if (i % 200 == 0)
                {
                    disposePartData(procInstIds);
                    procInstIds.clear();
                }
            }

            // Fewer rows than the limit means the window held no more instances, so the next
            // window starts at its end. A full page keeps the last end time instead. Because the
            // next filter uses >=, instances sharing that end time are read again, and their
            // activities are deleted again.
            if (stepLimitQuantity > i)
            {
                startingDate = endingDate;
            }

            if (i % 200 > 0)
            {
                disposePartData(procInstIds);
            }
        }

        params.put(VALUE_STARTINGDATE, startingDate);

        log.info(String.format("删除业务流已结束的活动实例数据Task-执行中，已删除到流程结束时间为[%s]的数据， ", startingDate.toString()));

        return i;
    }

    private void disposePartData(List<Object> procInstIds)
    {
        DeleteServiceHelper.delete("wf_hiactinst",
                new QFilter[] {new QFilter("processInstanceId", "in", procInstIds)});
    }

    /**
     * 获取本次结束任务需要的参数
     */
    private Map<String, Object> getTaskParam()
    {
        Date startingDate = null;

        QFilter selectValueFilter = new QFilter("key", "=", KEY_DELETEFINISHHIACTINST);
        QFilter[] selectValueFilters = new QFilter[] {selectValueFilter};
        DynamicObject value = QueryServiceHelper.queryOne(WFCONFCENTER, VALUE, selectValueFilters);

        Map<String, Object> params = new HashMap<>(5);
        if (value == null)
        {
            params.put(VALUE_RETENTIONTIME, 30);
            params.put(VALUE_LIMITQUANTITY, 200000);
            params.put(VALUE_STEPLIMITQUANTITY, 5000);
            params.put(VALUE_STEPLENGTH, 3);
        }
        else
        {
            // Stored JSON values take precedence. putIfAbsent fills only the missing keys with the
            // defaults used above: 30 days retention, 200000 instances per run, 5000 per window
            // and 3-day windows.
            params.putAll(SerializationUtils.fromJsonString(value.get(VALUE).toString(), Map.class));
            params.putIfAbsent(VALUE_RETENTIONTIME, 30);
            params.putIfAbsent(VALUE_LIMITQUANTITY, 200000);
            params.putIfAbsent(VALUE_STEPLIMITQUANTITY, 5000);
            params.putIfAbsent(VALUE_STEPLENGTH, 3);
            log.info(String.format("%s_%s 对应参数：%s", WFCONFCENTER, KEY_DELETEFINISHHIACTINST, params.toString()));
        }
        int retentionTime = (int)params.get(VALUE_RETENTIONTIME);
        /*
         * 超出保留期限的清理截止日期
         */
        Date maxCleanDate = getTargetTime(WfUtils.now(), -retentionTime);
        params.put(VALUE_MAXCLEANDATE, maxCleanDate);
        if (params.get(VALUE_STARTINGTIME) != null)
        {
            // 上次迭代到的日期
            startingDate = new Date((long)params.get(VALUE_STARTINGTIME));
        }
        else
        {
            // 没有值的话查询超出保留日期的流程实例中，结束时间最小的值为起始日期
            startingDate = getStartingDate(maxCleanDate);
            if (startingDate == null)
            {
                log.info("删除业务流已结束的活动实例数据Task第一次执行查询起始日期，没有记录，调度结束 ");
                return null;
            }
            log.info(String.format("删除业务流已结束的活动实例数据Task第一次执行查到的起始日期， startingDate :%s ", startingDate.toString()));
        }
        params.put(VALUE_STARTINGDATE, startingDate);
        return params;
    }

    /**
     * 更新本次迭代结束后需要存的参数
     */
    private void saveParams(Map<String, Object> params)
    {
        // maxCleanDate is recomputed from the current time on each run, so it is dropped. The Date
        // start is replaced by its millisecond value, so the saved JSON matches what getTaskParam
        // reads.
        params.remove(VALUE_MAXCLEANDATE);
        Date startingDate = (Date)params.remove(VALUE_STARTINGDATE);
        params.put(VALUE_STARTINGTIME, startingDate.getTime());

        // Saves in a new transaction of its own. On failure it rolls back and only logs, so the
        // next run resumes from the previously saved position.
        TXHandle handle = TX.requiresNew();
        try
        {
            QFilter selectValueFilter = new QFilter("key", "=", KEY_DELETEFINISHHIACTINST);
            QFilter[] selectValueFilters = new QFilter[] {selectValueFilter};
            DynamicObject value = BusinessDataServiceHelper.loadSingle(WFCONFCENTER, "id,value", selectValueFilters);
            if (value == null)
            {
                // The first save creates the record under the fixed key; later runs load it and
                // overwrite its value.
                value = new DynamicObject(EntityMetadataCache.getDataEntityType(WFCONFCENTER));
                value.set("key", KEY_DELETEFINISHHIACTINST);
            }
            value.set(VALUE, JSONObject.toJSONString(params));
            SaveServiceHelper.save(new DynamicObject[] {value});
        }
        catch (Exception e)
        {
            handle.markRollback();
            log.error(String.format("更新wf_confcenter出错，当前事务回滚，key:[%s]，错误信息[%s]", KEY_DELETEFINISHHIACTINST,
                    WfUtils.getExceptionStacktrace(e)));
        }
        finally
        {
            handle.close();
        }
    }

    /**
     * 查询起始日期
     */
    private Date getStartingDate(Date maxDeleteDate)
    {
        String orderBys = String.format("%s asc", "endTime");
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("endTime", "<=", maxDeleteDate));
        filters.add(new QFilter("processtype", "=", ProcessType.BizFlow.name()));
        // Fetches a single row: the earliest end time among business-flow instances that ended at
        // or before the cutoff, or null when there is none.
        try (DataSet dataSet =
                QueryServiceHelper.queryDataSet("DefaultRegularTimeCleaner.getRealStartingDate",
                        "wf_hiprocinst", "endTime",
                        filters.toArray(new QFilter[0]), orderBys, 1);)
        {
            if (dataSet != null && dataSet.hasNext())
            {
                Row row = dataSet.next();
                return row.getDate("endTime");
            }
            return null;
        }
    }

    /**
     * 在指定时间上加减天数
     */
    private Date getTargetTime(Date dateTime, int scope)
    {
        // Adds calendar days in the default time zone; a negative scope subtracts them.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateTime);
        calendar.add(Calendar.DATE, scope);
        return calendar.getTime();
    }
}

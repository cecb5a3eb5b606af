/*
 * Deletes messages in wf_msg_message that have no row in wf_msg_receiver, walking backwards in
 * createdate. It starts at LASTDATE, which is initially the current time, and stops at STARTDATE,
 * the createdate of the lowest-id message. execute calls repairMessageData up to a set number of
 * times. Each call takes a window of limitDays days ending at LASTDATE. queryMsgIdsInMessage reads
 * up to limitSize ids from that window, newest first, and moves the LASTDATE/LASTID cursor in
 * require. queryMsgIdsInReceiver then finds which of those ids have receivers, and the rest are
 * deleted. All dates in require are strings in one millisecond pattern.
 */
package kd.bos.workflow.support.service.exectors;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.support.model.HistoryRepairTaskParam;
import kd.bos.workflow.support.model.HistoryRepairTaskResult;
import kd.bos.workflow.support.model.RepairTaskState;
import kd.bos.workflow.support.service.HistoryRepairTaskExecutor;
import kd.bos.workflow.support.util.WfSupportUtil;

/**
 * 删除没有接收者的无效消息
 */
public class RepairMessageExecutor implements HistoryRepairTaskExecutor {

    private static final String STARTDATE = "startDate";
    private static final String LASTDATE = "lastdate";
    /**
     * Id of the last row read at LASTDATE; rows at LASTDATE are read again only below it, so more
     * rows than limitSize may share one createdate.
     */
    private static final String LASTID = "lastid";
    /**
     * Negative so that adding it to a Calendar moves the window start back from its end. It also
     * serves as the multiplier for a limitDays value given in require.
     */
    private static final int LIMITDAYS = -1;
    private static final String CREATEDATE = "createdate";
    private static final String WF_MSG_MESSAGE = "wf_msg_message";
    private static final String WF_MSG_RECEIVER = "wf_msg_receiver";

    /**
     * Every date kept in require is written and parsed with this pattern. The end-of-window check
     * in queryMsgIdsInMessage compares dates as strings in this form, down to milliseconds.
     */
    private DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    
    private Log logger = LogFactory.getLog(RepairMessageExecutor.class);

    @Override
    public HistoryRepairTaskResult execute(HistoryRepairTaskParam param) {
        // Neither value is defaulted here. With times at zero the loop does not run, and the task
        // is reported as RUNNING with an unchanged cursor.
        int times = param.getTimes();
        int limitSize = param.getLimitSize();
        Map<String, Object> require = param.getRequire();
        if (require == null) {
            require = new HashMap<>(3);
        }
        // STARTDATE is set only once. It is left blank when no message has a createdate, and
        // repairMessageData then reports completion at once; a failed query is passed on.
        if (require.get(STARTDATE) == null) {
            require.put(STARTDATE, getStartDate());
        }
        if (require.get(LASTDATE) == null) {
            // Starting LASTDATE at the current time makes the walk go from the newest messages
            // towards STARTDATE.
            require.put(LASTDATE, format.format(WfUtils.now()));
        }
        HistoryRepairTaskResult result = new HistoryRepairTaskResult();
        logger.info("RepairMessageExecutor--limitsize: " + limitSize + ", times: " + times + ", require: " + require);
        for (int i = 0; i < times; i++) {
            if (repairMessageData(limitSize, require)) {
                logger.info("RepairMessageExecutor--repair is finished");
                result.setState(RepairTaskState.FINISHED);
                result.setRequire(require);
                return result;
            }
        }

        logger.info("RepairMessageExecutor--lastDate: " + require.get(LASTDATE));
        result.setRequire(require);
        result.setState(RepairTaskState.RUNNING);
        return result;
    }

    /**
     * 删除无效的消息以及相关的.
     * 
     * @param limitSize 单次查询的消息数.
     * @param require 本次执行需要的参数
     * @return 如果返回值为true，本次执行需要的任务已经完成。
     */
    private Boolean repairMessageData(int limitSize, Map<String, Object> require) {
        Date startDate = getDateFromParam(require, STARTDATE);// 起始时间
        Date endDateOfThisTime = getDateFromParam(require, LASTDATE);// 本次删除的结束时间
        // 没有起始时间说明消息表中没有数据
        if (startDate == null || endDateOfThisTime.compareTo(startDate) < 0) {
            return Boolean.TRUE;
        }

        // For example, a LASTDATE of day D 12:00 with the default one day gives a window that
        // starts after D-1 12:00 and ends at D 12:00 inclusive.
        Date startDateOfThisTime = getStartDate(endDateOfThisTime, require);// 本次删除的开始时间
        // 本次时间范围内消息表里的消息id
        Set<Long> msgIdsInMessage =
            queryMsgIdsInMessage(require, startDateOfThisTime, endDateOfThisTime, limitSize);

        // An empty window moves LASTDATE back to its start while STARTDATE is still older.
        if (WfUtils.isEmptyForCollection(msgIdsInMessage)) {
            if (startDate.before(startDateOfThisTime)) {
                require.put(LASTDATE, format.format(startDateOfThisTime));
                require.remove(LASTID);
                logger.info("RepairMessageExecutor--repairMessageData lastDate: "+format.format(startDateOfThisTime));
                return Boolean.FALSE;
            } else {
                logger.info("RepairMessageExecutor--repairMessageData is finished");
                return Boolean.TRUE;
            }
        }
        // 在接受者类型里面的消息id
        Set<Long> msgIdsInReceiver = queryMsgIdsInReceiver(msgIdsInMessage);
        // message - receiver
        msgIdsInMessage.removeAll(msgIdsInReceiver);
        if (WfUtils.isNotEmptyForCollection(msgIdsInMessage)) {
            DeleteServiceHelper.delete(WF_MSG_MESSAGE,
                new QFilter[] {new QFilter("id", "in", msgIdsInMessage)});
        }
        // A processed batch never reports completion. That happens only on a later empty window or
        // once LASTDATE passes STARTDATE.
        return Boolean.FALSE;
    }

    /**
     * 获取指定时间范围内需要删除的消息
     * 
     * @param require 本次执行需要的参数
     * @param startDate 本次执行需要删除消息的开始时间
     * @param endDate 本次执行需要删除消息的结束时间
     * @param limitSize 单次查询的消息数
     * @return 指定时间范围内需要删除的消息
     */
    private Set<Long> queryMsgIdsInMessage(Map<String, Object> require, Date startDate, Date endDate,
        int limitSize) {
        DataSet dataSet = null;
        Set<Long> msgIdsInMessage = new HashSet<>(limitSize);
        try {
            QFilter q1 = new QFilter(CREATEDATE, ">", startDate);
            QFilter q2 = new QFilter(CREATEDATE, "<=", endDate);
            // LASTID is kept as a string. When it is absent, Long.MAX_VALUE lets all rows at the
            // window end through.
            Object lastId = require.get(LASTID);
            // Rows strictly before the window end always pass, while rows exactly at the end pass
            // only when their id is below LASTID. This resumes a batch cut off among rows that
            // share one createdate.
            QFilter q3 = new QFilter(CREATEDATE, "<", endDate).or(new QFilter("id", "<",
                lastId == null ? Long.MAX_VALUE : Long.parseLong(String.valueOf(lastId))));
            QFilter[] timeFilter = new QFilter[] {q1, q2, q3};
            // With the rows sorted by createdate descending and then id descending, the last row
            // read is the oldest, and among ties it has the lowest id.
            dataSet = QueryServiceHelper.queryDataSet("query_message_fids", WF_MSG_MESSAGE,
                "id," + CREATEDATE, timeFilter, CREATEDATE + " desc,id desc",
                limitSize);
            if (!dataSet.isEmpty()) {
                int tag = 0;
                Date createDate = null;
                Long id = null;
                Iterator<Row> iterator = dataSet.iterator();
                while (iterator.hasNext()) {
                    tag++;
                    Row row = iterator.next();
                    id = row.getLong("id");
                    msgIdsInMessage.add(id);
                    createDate = row.getDate(CREATEDATE);
                }
                if(createDate != null) {
                    String thisDate = format.format(createDate);
                    // Rows exactly at the window end are read again only below LASTID. When the
                    // oldest row read sits at the end and the batch was not full, nothing older is
                    // left in the window. LASTDATE then jumps to the window start instead of
                    // staying put.
                    if (thisDate.equals(format.format(endDate)) && tag < limitSize) {
                        logger.info("RepairMessageExecutor thisDate :" + thisDate + " tag:" + tag);
                        thisDate = format.format(startDate);
                        require.remove(LASTID);
                    } else {
                        // For example, with limitSize 100 and a full batch whose oldest row has id
                        // 500 at time T, the next window ends at T and reads only ids below 500 at
                        // T.
                        require.put(LASTID, String.valueOf(id));
                    }
                    require.put(LASTDATE, thisDate);
                }
            }
        } catch (Exception e) {
            logger.info("RepairMessageExecutor--repairMessageData is error: " + WfUtils.getExceptionStacktrace(e));
            // A failed query is rethrown rather than returned as an empty set, so it cannot be
            // mistaken for an empty window that moves the cursor.
            throw new RuntimeException(e);
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return msgIdsInMessage;
    }

    /**
     * 查找在接收者表中存在的消息ID
     * 
     * @param msgIdsInMessage - 消息表中本次查询出的消息ID
     * @return 在接收者表中存在的消息ID
     */
    private Set<Long> queryMsgIdsInReceiver(Set<Long> msgIdsInMessage) {
        // Returns the subset of the given ids that appear as messageid in the receiver table.
        // Duplicates collapse in the set.
        Set<Long> msgIdsInReceiver = new HashSet<>(msgIdsInMessage.size());
        DataSet dataSet = null;
        try {
            QFilter[] qFilters = new QFilter[] {
                new QFilter("messageid", "in", msgIdsInMessage)};
            dataSet = QueryServiceHelper.queryDataSet("query_msgreceiver_fids", WF_MSG_RECEIVER,
                "messageid", qFilters, null);
            if (!dataSet.isEmpty()) {
                Iterator<Row> iterator = dataSet.iterator();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    msgIdsInReceiver.add(row.getLong("messageid"));
                }
            }
        } catch (Exception e) {
            logger.info("RepairMessageExecutor--queryMsgIdsInReceiver is error: " + WfUtils.getExceptionStacktrace(e));
            throw new RuntimeException(e);
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return msgIdsInReceiver;
    }

    /**
     * 获取最早的消息生成时间
     * 
     * @return 最早的消息生成时间
     */
    private String getStartDate() {
        String firstDate = "";
        QFilter[] timeFilter = new QFilter[] {new QFilter(CREATEDATE, "is not null", null)};
        try {
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "query_message_createdate", WF_MSG_MESSAGE, CREATEDATE, timeFilter, "id asc",
                1)) {
                Iterator<Row> iterator = dataSet.iterator();
                if (iterator.hasNext()) {
                    Date date = iterator.next().getDate(CREATEDATE);
                    if (date != null) {
                        firstDate = format.format(date);
                    }
                }
            }
        } catch (Exception e) {
            logger.info(String.format("RepairMessageExecutor--getFirstDate is Error %s", WfUtils.getExceptionStacktrace(e)));
            throw new RuntimeException(e);
        }
        // An empty string means no message has a createdate. getDateFromParam turns a blank value
        // into null, which makes repairMessageData report completion.
        return firstDate;
    }

    /**
     * 从参数中解析时间
     *
     * @param require 本次执行需要的参数
     * @param key 需要被解析的时间的Key
     * @return 解析之后的时间
     */
    private Date getDateFromParam(Map<String, Object> require, String key) {
        Date date = null;
        if (require == null) {
            return date;
        }
        // A blank or missing value, and a value that fails to parse, both give null. A parse
        // failure is only logged.
        if (StringUtils.isNotBlank(require.get(key))) {
            try {
                date = format.parse((String) require.get(key));
            } catch (Exception e) {
                logger.info("RepairMessageExecutor formatDate getDateFromParam is error:"+WfUtils.getExceptionStacktrace(e));
            }
        }
        return date;
    }

    /**
     * 获取开始日期
     *
     * @param endTime 本次执行删除消息的结束时间
     * @param require 本次执行需要的参数
     * @return 本次执行删除消息的开始时间
     */
    private Date getStartDate(Date endTime, Map<String, Object> require) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(endTime);
        // The limit is negative, so the result lies earlier than endTime by that many days.
        cal.add(Calendar.DATE, getLimitDays(require));
        return cal.getTime();
    }

    /**
     * 获取限制天数
     * 
     * @param require 本次执行需要的参数
     * @return 限制天数
     */
    private int getLimitDays(Map<String, Object> require) {
        int limitDays = LIMITDAYS;
        if (require != null && StringUtils.isNotBlank(require.get("limitDays"))
            && WfSupportUtil.isInteger((String) require.get("limitDays"))) {
            // A positive day count from require is negated, so "3" becomes -3. A missing or
            // non-integer value falls back to one day back.
            limitDays = LIMITDAYS * Integer.parseInt((String) require.get("limitDays"));
        }
        return limitDays;
    }

}

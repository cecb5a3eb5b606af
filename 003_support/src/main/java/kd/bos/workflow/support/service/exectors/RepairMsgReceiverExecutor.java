/*
 * Fills redundant columns of wf_msg_receiver rows by copying them from their wf_msg_message row,
 * and deletes receivers whose message no longer exists, walking the receiver table backwards in
 * time. Each execute call runs up to times rounds. A round reads at most limitSize receivers whose
 * createdate lies in a window ending at the stored lastdate and reaching back limitDays days (ten
 * by default), then processes them in chunks of 300. The require map is the only state carried
 * between calls: it holds firstdate, the lower bound, and lastdate, where the next round resumes.
 * When a round finds nothing left above firstdate, the task reports finished and a global config
 * flag is set.
 */
package kd.bos.workflow.support.service.exectors;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.support.model.HistoryRepairTaskParam;
import kd.bos.workflow.support.model.HistoryRepairTaskResult;
import kd.bos.workflow.support.model.RepairTaskState;
import kd.bos.workflow.support.service.HistoryRepairTaskExecutor;
import kd.bos.workflow.support.util.WfSupportUtil;

/**
 * 按照时间分批用 wf_msg_message 的数据补全 wf_msg_receiver 的字段
 */
public class RepairMsgReceiverExecutor implements HistoryRepairTaskExecutor {

    /**
     * Key in require for the upper time bound of the next round, stored as a string in the format
     * below; it is absent on the first run, so the first window ends at the current time.
     */
    private static final String LASTDATE="lastdate";  //记录数据处理位置
    /**
     * Key in require for the earliest createdate; rounds stop once lastdate is earlier than this
     * value.
     */
    private static final String FIRSTDATE="firstdate"; //设置有数据的第一个日期
    /**
     * Key in require for the id of the last row read at lastdate; the next round reads only rows
     * at lastdate with a lower id, so more rows than limitSize may share one createdate.
     */
    private static final String LASTID="lastid";
    /**
     * Fallback for firstdate when no receiver row with a createdate is found or the query fails.
     */
    private  static final String FIRSTDATE_VALUE="2017-01-01 00:00:00.000";
    /**
     * Number of receivers collected before their messages are loaded and the receivers are saved
     * or deleted together.
     */
    private  static final int SAVECOUNT=300;
    private  static final int LIMITDAYS=-10;  //定义在数据范围的天数， -10表示前10天
    private  static final String WF_MSG_MESSAGE="wf_msg_message";
    private  static final String WF_MSG_RECEIVER="wf_msg_receiver";
    private  static final String CREATEDATE="createdate";
    private  static final String MESSAGEID="messageId";

    private Log logger = LogFactory.getLog(RepairMsgReceiverExecutor.class);

    /**
     * Milliseconds are kept so that a stored lastdate marks the exact createdate of the last row
     * read, which the equality test in repairMsgReceiverData relies on.
     */
    private DateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    @Override
    public HistoryRepairTaskResult execute(HistoryRepairTaskParam param) {
        int times = param.getTimes();
        int limitSize = param.getLimitSize();
        Map<String, Object> require = param.getRequire();//控制分批遍历表只用的提示
        // A fresh map is used when the caller passes none; it is returned in the result so that
        // the next call can resume from it.
        if (require == null) {
            require = new HashMap<>(3);
        }
        // firstdate is recomputed on every call, overwriting any value carried over in require.
        require.put(FIRSTDATE,getFirstDate());
        HistoryRepairTaskResult result = new HistoryRepairTaskResult();
        logger.info("RepairMsgReceiverExecutor--limitSize: " + limitSize+ ", times: "+times+", require: "+require);
        // Each round moves lastdate further back; the loop stops early only when a round reports
        // that nothing is left.
        for (int i = 0; i < times; ++i) {
            if (repairMsgReceiverData(limitSize, require)) {
                logger.info("RepairMsgReceiverExecutor--repair is finished");
                // Records completion in the global config center so the repair is known to be
                // done.
                WfSupportUtil.updateWfConfCenterInfo(
                    "global",
                    "msg.msgreceiver.repaireMsgReceiverFinish",
                    "true",
                    "repaireMsgReceiverComplete is disused");
                result.setState(RepairTaskState.FINISHED);
                result.setRequire(require);
                return result;
            }
        }
        logger.info("RepairMsgReceiverExecutor--lastDate: "+require.get(LASTDATE));
        // Still running: the caller is expected to pass this require back so that lastdate carries
        // over to the next call.
        result.setRequire(require);
        result.setState(RepairTaskState.RUNNING);
        return result;

    }


    /**
     * 在数据表中获取第一天的最早数据，为了避免数据太早被遍历数据，不用再判断是否时间处理到最早
     * @return
     */
    private String  getFirstDate() {
        Date date = null;
        // Takes the createdate of the single row with the lowest id among rows whose createdate is
        // not null; a query failure is only logged, and the fixed fallback is then returned.
        QFilter []  timeFilter={new QFilter(CREATEDATE,"is not null",null)}; //获取时间的数据判断
        try (DataSet dataSet= QueryServiceHelper.queryDataSet(
            "query_indataenddate", WF_MSG_RECEIVER, CREATEDATE,timeFilter, "id", 1)) {
            Iterator<Row> iterator = dataSet.iterator();
            if (iterator.hasNext()){
                Row row = iterator.next();
                date=row.getDate(CREATEDATE);
            }
        } catch (Exception e) {
            logger.info(String.format("RepairMsgReceiverExecutor--getFirstDate is Error %s", WfUtils.getExceptionStacktrace(e)));
        }
        if ( date != null){
            return format.format(date);
        }else{
            return FIRSTDATE_VALUE;
        }
    }
    /**
     * 按照时间先后顺序处理数据
     * @param limitSize
     * @param require
     * @return
     */
    private Boolean repairMsgReceiverData(int limitSize, Map<String, Object> require) {
        // A missing or unparsable value falls back to the current time, for both bounds alike.
        Date endTime=getTimeFromParm(require,LASTDATE);       //结束时间为前次处理的结束位置
        Date firstTime=getTimeFromParm(require,FIRSTDATE);
        if (endTime.compareTo(firstTime) < 0){
            return Boolean.TRUE;  //结束时间早于第一个时间，说明数据已处理完
        }
        // The window spans limitDays days before endTime; with "7" under limitDays in require it
        // reaches seven days back, otherwise ten.
        Date startTime=getStartTime(endTime,require); //根据结束时间的开始时间
        logger.info("RepairMsgReceiverExecutor--repairMsgReceiverData endTime: "+endTime+", startTime: "+startTime);
        // The window is open at its start and closed at its end, so a row exactly at startTime
        // falls into the next, earlier window, and rows at endTime are included.
        QFilter f1=new QFilter(CREATEDATE,">", startTime);
        QFilter f2=new QFilter(CREATEDATE,"<=", endTime);
        Object lastId=require.get(LASTID);
        QFilter f3=new QFilter(CREATEDATE,"<", endTime).or(new QFilter("id","<",
            lastId == null ? Long.MAX_VALUE : Long.parseLong(String.valueOf(lastId))));
        QFilter [] timeFilter={f1,f2,f3};
        DataSet dataSet=null;
        try {
             dataSet=QueryServiceHelper.queryDataSet(
                "query_indataenddate",WF_MSG_RECEIVER ,"id,"+MESSAGEID+","+CREATEDATE,
                timeFilter,CREATEDATE+" desc,id desc",limitSize);
            // An empty window does not end the task by itself: while firstdate lies before
            // startTime, lastdate steps back to startTime and the next round searches the
            // preceding window; otherwise everything is done.
            if (dataSet.isEmpty()){
                   String  firstDate = (String) require.get(FIRSTDATE);
                   try {
                         Date parsedFirstDate=format.parse(firstDate);
                         if (parsedFirstDate.before(startTime)){
                            require.put(LASTDATE,format.format(startTime));
                            require.remove(LASTID);
                            logger.info("RepairMsgReceiverExecutor--repairMsgReceiverData lastDate: "+format.format(startTime));
                            return Boolean.FALSE;
                         }
                    }catch (ParseException e){
                        logger.info("repairMsgReceiverData first date is null:"+e.getMessage());
                   }
                   logger.info("RepairMsgReceiverExecutor--repairMsgReceiverData is finished");
                   return Boolean.TRUE;
             }else {
                 int tag=0;
                 // ids holds message ids and reveiverMap maps each receiver id to its message id
                 // for the current chunk; both are cleared after each flush.
                 Set<Long>ids=new HashSet<>(limitSize);
                 Map<Long,Long>  reveiverMap=new HashMap<>();
                 Iterator<Row> iterator = dataSet.iterator();
                 while (iterator.hasNext()){
                     Row row=iterator.next();
                     Long messageId=row.getLong(MESSAGEID);
                     Date createDate=row.getDate(CREATEDATE);
                     reveiverMap.put(row.getLong("id"),messageId);
                     ids.add(messageId);
                     tag++;
                     boolean isEnd = !iterator.hasNext();
                     // Flushes every 300 rows and at the last row, so limitSize 700 gives chunks
                     // of 300, 300 and 100.
                     if((tag % SAVECOUNT == 0) || isEnd){  //保存数据
                         Map<Long, DynamicObject> msgMap = queryMsgData(ids); //消息处理
                         updateMsgReceiverData(msgMap, reveiverMap);
                         reveiverMap.clear();
                         msgMap.clear();
                         ids.clear();
                     }
                     // Only the last, earliest row moves lastdate; if its createdate is null,
                     // lastdate stays as it was.
                     if (createDate != null && isEnd){  //表示读取到数据的末尾了
                         String thisDate=format.format(createDate);  //数据截止位置
                         // If even the earliest row sits exactly at endTime, every row read has
                         // that timestamp. With fewer than limitSize rows the window held nothing
                         // else, so lastdate jumps to startTime, because resuming at endTime would
                         // re-read the same rows. Example: 5 rows all at endTime with limitSize
                         // 1000 give lastdate = startTime.
                         if (thisDate.equals(format.format(endTime)) && tag < limitSize){ //当前的时间等于结束的时间说明当前日期的数据已经被读取完了
                             logger.info("RepairMsgReceiverContentSummaryExecutor thisDate :"+thisDate + " tag:"+tag);
                             thisDate=format.format(startTime);  //设置时间减少监测数据
                             require.remove(LASTID);
                         } else {
                             require.put(LASTID,String.valueOf(row.getLong("id")));
                         }
                         // The next window includes its upper bound, but only rows there with an id
                         // below lastid, those not read yet.
                         require.put(LASTDATE,thisDate);
                     }
                 }
             }
        } catch (Exception e) {
            logger.info("RepairMsgReceiverExecutor--repairMsgReceiverData is error: "+ WfUtils.getExceptionStacktrace(e));
        } finally {
            if (dataSet!=null){
                dataSet.close();
            }
        }
        return  Boolean.FALSE;
    }

    /**
     * Sorts one chunk's receivers: those whose message was found are updated and the rest are
     * deleted.
     */
    private void  updateMsgReceiverData( Map<Long, DynamicObject> msgMap,
            Map<Long, Long> reveiverMap) {
        List<Long> updateReceiverIds = new ArrayList<Long>(1);
        List<Long> deleteReceiverIds = new ArrayList<Long>(1);
        if (reveiverMap == null || reveiverMap.isEmpty()) {
            return;
        }
        // No message came back for the chunk, so every receiver in it is deleted.
        if (msgMap.isEmpty()) {
            deleteReceiverIds.addAll(reveiverMap.keySet());
        } else {
            for (Map.Entry<Long, Long> entry : reveiverMap.entrySet()) {
                if (msgMap.get(entry.getValue()) == null) {
                    deleteReceiverIds.add(entry.getKey());
                } else {
                    updateReceiverIds.add(entry.getKey());
                }
            }
        }
        updateData(updateReceiverIds, deleteReceiverIds, msgMap);
    }

    /**
     * Loads the receivers to update, copies twelve fields from the matching message onto each and
     * saves them in one call, then deletes the other receivers by id. An exception anywhere is
     * logged and passed on, so the round keeps lastdate and reads these rows again.
     */
    private void updateData(List<Long> updateReceiverIds, List<Long> deleteReceiverIds,Map<Long, DynamicObject> msgMap) {
        try {
            if (updateReceiverIds != null && !updateReceiverIds.isEmpty()) {
                QFilter f1=new QFilter("id","in",updateReceiverIds);
                DynamicObject[] objects = BusinessDataServiceHelper.load(WF_MSG_RECEIVER,
                    "id,messageid,type,sender,sendername,entitynumber,operation,source,bizdataid,toall,"
                        + "title,tag,tplscene,config",new QFilter [] {f1} );
                if (objects !=null && objects.length > 0){
                    List<DynamicObject> msgReceiverList = new ArrayList<>();
                    for(DynamicObject msgReceiverObj: objects){
                        DynamicObject msgObj = msgMap.get(msgReceiverObj.getLong("messageid"));
                        if (msgObj != null){
                            msgReceiverObj.set("type",msgObj.get("type"));
                            msgReceiverObj.set("sender",msgObj.get("sender"));
                            msgReceiverObj.set("sendername",msgObj.get("sendername"));
                            msgReceiverObj.set("entitynumber",msgObj.get("entitynumber"));
                            msgReceiverObj.set("operation",msgObj.get("operation"));
                            msgReceiverObj.set("source",msgObj.get("source"));
                            msgReceiverObj.set("bizdataid",msgObj.get("bizdataid"));
                            msgReceiverObj.set("toall",msgObj.get("toall"));
                            msgReceiverObj.set("title",msgObj.get("title"));
                            msgReceiverObj.set("tag",msgObj.get("tag"));
                            msgReceiverObj.set("tplscene",msgObj.get("tplscene"));
                            msgReceiverObj.set("config",msgObj.get("config"));
                            msgReceiverList.add(msgReceiverObj);
                        }
                    }
                    if (msgReceiverList != null && !msgReceiverList.isEmpty()){
                        SaveServiceHelper.save(msgReceiverList.toArray(new DynamicObject[0]));
                        msgReceiverList.clear();
                    }
                }
                updateReceiverIds.clear(); //数据清理
            }
            if (deleteReceiverIds != null && !deleteReceiverIds.isEmpty()) {
                QFilter[] q2 = new QFilter[] { new QFilter("id", "in", deleteReceiverIds) };
                DeleteServiceHelper.delete("wf_msg_receiver", q2);
                deleteReceiverIds.clear(); //数据清理
            }
        } catch (Exception e) {
            logger.info("RepairMsgReceiverExecutor--updateData is error: "+ WfUtils.getExceptionStacktrace(e));
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads the messages for the given ids into a map keyed by id; on failure the error is logged
     * and passed on, so no receiver is taken for one without its message.
     */
    private Map<Long, DynamicObject> queryMsgData(Set<Long> ids) {
        Map<Long, DynamicObject> result = new HashMap<>();
        try {
            QFilter[] q1 = new QFilter[] { new QFilter("id", "in", ids) };
            DynamicObject[]dynamicObjects=BusinessDataServiceHelper.load(WF_MSG_MESSAGE,
                    "id,type,sender,sendername,entitynumber,operation,source,bizdataid,toall,title,tag,tplscene,"
                        + "config", q1, "createdate desc");
            if (dynamicObjects != null  && dynamicObjects.length > 0){
                for (DynamicObject obj:dynamicObjects){
                    result.put(obj.getLong("id"),obj);
                }
            }
        }catch (Exception e) {
            logger.info("RepairMsgReceiverExecutor--queryMsgData is error : "+ WfUtils.getExceptionStacktrace(e));
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * 获取开始时间
     * @param endTime
     * @param require
     * @return
     */
    private Date getStartTime(Date endTime, Map<String, Object> require) {
        // Adds a negative day count to endTime; with the default -10 the window starts ten days
        // earlier.
        Calendar cal = Calendar.getInstance();  //处理日期
        cal.setTime(endTime);
        cal.add(Calendar.DATE, getLimitDays(require));
        return cal.getTime();
    }

    /**
     * 获取连续天数
     * @return
     * @param require
     */
    private int getLimitDays(Map<String, Object> require) {
        // A "limitDays" string in require overrides the default and is negated, so "7" gives -7; a
        // blank or non-integer value keeps -10.
        int limitDays=LIMITDAYS;
        if(require !=null &&  StringUtils.isNotBlank(require.get("limitDays")) &&
            WfSupportUtil.isInteger((String)require.get("limitDays"))){
            limitDays=Integer.parseInt((String)require.get("limitDays"))*-1;
        }
        return limitDays;
    }
    /**
     * 从要求中读取日期的数据
     * @param require
     * @param key
     * @return
     */
    private Date getTimeFromParm(Map<String, Object> require,String key) {
        // Defaults to the current time when the key is absent or blank, or when its value cannot
        // be parsed.
        Date time=WfUtils.now();
        if (require !=null &&  StringUtils.isNotBlank(require.get(key))){
            try{
                time=format.parse((String)require.get(key));
            }catch (Exception e){
                logger.info("repairMsgReceiverData formate getTimeFromParm is error:"+ WfUtils.getExceptionStacktrace(e));
            }
        }
        return time;
    }

}

/*
 * Fills redundant columns of wf_hicomment rows with data from their historic task and that task's
 * participants, walking the comment table backwards in time. Each execute call runs up to times
 * rounds. A round fetches at most limitSize comments from the ten days ending at the stored
 * lastdate, loads their tasks and participants in chunks of 300 task ids, copies the values and
 * saves the comments through the task service. The require map carries firstdate and lastdate
 * between calls. Once a round finds no comments left after firstdate, a global flag is written to
 * t_wf_confcenter and the task reports finished.
 */
package kd.bos.workflow.support.service.exectors;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.support.model.HistoryRepairTaskParam;
import kd.bos.workflow.support.model.HistoryRepairTaskResult;
import kd.bos.workflow.support.model.RepairTaskState;
import kd.bos.workflow.support.service.HistoryRepairTaskExecutor;

/**
 * wf_hicomment: 按时间分批补全 wf_hicomment 表中来自历史任务和参与人的冗余字段
 *
 */
public class RepaireHiCommentExecutor implements HistoryRepairTaskExecutor {

	private static final String LASTDATE="lastdate"; //上次修复的时间
	private static final String FIRSTDATE="firstdate";
	private static final String FIRSTDATE_VALUE="2017-01-01 00:00:00.000";
	private  static final int SELECTCOUNT_IN=300;
	private  static final int LIMITDAYS=-10;  //定义在数据范围的天数， -10表示前10天
	private final static String REPAIREHICOMMENTCOMPLETE="workflow.hitaskinst.repaireHiCommentComplete";
	private Log logger = LogFactory.getLog(RepaireHiCommentExecutor.class);
	/**
	 * Millisecond precision, so the next window ends at the oldest comment read and not before
	 * it; the firstdate and lastdate stored in require must use this pattern.
	 */
	private DateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	@Override
	public HistoryRepairTaskResult execute(HistoryRepairTaskParam param) {
		int times = param.getTimes();
		int limitSize = param.getLimitSize();
		Map<String, Object> require = param.getRequire();  //控制分批遍历表只用的提示
		if (require == null){
			require=new HashMap<>(2);
		}
		// Computed only once; later calls reuse the firstdate passed back in require.
		if (require.get(FIRSTDATE) == null){
			require.put(FIRSTDATE,getFirstDate());
		}
		HistoryRepairTaskResult result = new HistoryRepairTaskResult();
		for (int i = 0; i < times; i++) {
			if (repairHicommentTable(limitSize,require)) {
				// Marks the repair as complete in the global config center before reporting
				// finished.
				updateSingleTableQuery(REPAIREHICOMMENTCOMPLETE);
				result.setState(RepairTaskState.FINISHED);
				result.setRequire(require);
				return result;
			}
		}
		result.setRequire(require);
		result.setState(RepairTaskState.RUNNING);
		return result;
	}

	//获取表中第一条数据的时间
	protected String  getFirstDate(){
		// Uses the time of the row with the lowest id among rows whose time is not null; errors
		// are logged and the fixed fallback is returned.
		Date date=null;
		QFilter []  timeFilter={new QFilter("time","is not null",null)};
		try (DataSet dataSet=QueryServiceHelper.queryDataSet("query_indataenddate","wf_hicomment","time",timeFilter,"id",1)) {
			Iterator<Row> iterator = dataSet.iterator();
			if (iterator.hasNext()){
				Row row = iterator.next();
				date=row.getDate("time");
			}
		} catch (Exception e) {
			logger.info(String.format("HistoryRepairTaskResult--queryData isError %s", WfUtils.getExceptionStacktrace(e)));
		}
		if ( date != null){
			return format.format(date);
		}else{
			return FIRSTDATE_VALUE;
		}
	}

	protected Boolean repairHicommentTable(int limitSize, Map<String, Object> require) {
		Date firstTime=new Date();   //第一条数据的时间，默认为当前日期
		Date endTime=new Date();     //结束日期，默认为当前日期
		// Both dates are parsed only once lastdate exists. On the first round both stay at the
		// current time, so the check below passes and the first window ends now.
		if(require != null && StringUtils.isNotBlank(require.get(LASTDATE))){
			try {
				firstTime=format.parse((String)require.get(FIRSTDATE));
				endTime=format.parse((String)require.get(LASTDATE));   //设置变量
			}catch (Exception e){
				logger.info("日期格式化報錯(不要手輸好吧，讓系統自己寫值):"+e.getMessage());
			}
		}
		if (endTime.before(firstTime)){  //结束时间在第一条数据时间之前则返回true
			return Boolean.TRUE;
		}
		// Always ten days back; a limitDays entry in require is not read here.
		Date startTime=getDateBeforeStep(endTime);//求得开始时间
		WorkflowService wfService =(WorkflowService) ServiceFactory.getService(WorkflowService.class);
		List<CommentEntity> hiComments=getNeedRepairCommentDatas(startTime,endTime,limitSize);  //获取数据
		if (!hiComments.isEmpty()){    //获取结果数据
			int tag=0;
			List<HistoricTaskInstanceEntity> hiTasks =  new ArrayList<>();
			List<HistoricIdentityLinkEntity> hiParticipants = new ArrayList<>();
			List<Long> ids=new ArrayList<>(SELECTCOUNT_IN);
			// Task ids are sent in chunks of 300, and the remainder, possibly empty, is fetched
			// after the loop; 650 comments give two chunked calls and a final one for the last 50.
			// A task id appears once per comment, so it can repeat within a chunk.
			for (int i = 0; i < hiComments.size(); i++) {
				ids.add(hiComments.get(i).getTaskId());
				tag++;
				if (tag == SELECTCOUNT_IN){
					hiTasks.addAll(wfService.getTaskService().getHistoricTasks(ids));
					hiParticipants.addAll(wfService.getTaskService().getParticipantInfoByTaskIds(ids));
					tag=0;
					ids.clear();
				}
			}
			hiTasks.addAll(wfService.getTaskService().getHistoricTasks(ids));
			hiParticipants.addAll(wfService.getTaskService().getParticipantInfoByTaskIds(ids));
			// Groups comments by task id. Since the comments come newest first, the last one sets
			// lastdate to the earliest time in the batch.
			Map<Long, List<CommentEntity>> hiCommentMap=new HashMap<>(hiComments.size());
			for (int i = 0; i < hiComments.size(); i++) {
				CommentEntity hiComment = hiComments.get(i);
				List<CommentEntity> list = hiCommentMap.get(hiComment.getTaskId());
				if (list == null) {
					list = new ArrayList<>();
				}
				list.add(hiComment);
				hiCommentMap.put(hiComment.getTaskId(), list);
				if (i == hiComments.size()-1){
					if (hiComments.get(i).getTime() != null) {
						require.put(LASTDATE,format.format(hiComments.get(i).getTime()));
					}
				}
			}

			// Text values are cut to 255, 1000, 50 and 400 characters before copying; the current
			// subject is taken from the task only when the comment has none.
			hiTasks.forEach(hiTask->{
				List<CommentEntity> list = hiCommentMap.get(hiTask.getId());
				list.forEach(hiComment->{
					hiComment.setBillNo(hiTask.getBillNo());
					hiComment.setEntityName(hiTask.getEntityName());
					hiComment.setSenderNameFormat(WfMultiLangUtils.subString(hiTask.getSenderNameFormat(), 0, 255));
					hiComment.setStarterId(hiTask.getStarterId());
					hiComment.setPresentAssignee(WfMultiLangUtils.subString(hiTask.getPresentAssignee(), 0, 1000));
					hiComment.setProcessingPage(hiTask.getProcessingPage());
					hiComment.setProcessingMobilePage(hiTask.getProcessingMobilePage());
					hiComment.setHandleState(hiTask.getHandleState());
					hiComment.setCategory(StringUtils.substring(hiTask.getCategory(), 0, 50));
					hiComment.setSenderName(WfMultiLangUtils.subString(hiTask.getSenderName(), 0, 400));
					hiComment.setCreateDate(hiTask.getCreateDate());
					hiComment.setExecutionType(hiTask.getExecutionType());
					hiComment.setDisplay(hiTask.isDisplay());
					hiComment.setEndType(hiTask.getEndType());
					hiComment.setBillType(hiTask.getBillType());
					hiComment.setStartName(WfMultiLangUtils.subString(hiTask.getStartName(), 0, 255));
					hiComment.setStartNameFormat(WfMultiLangUtils.subString(hiTask.getStartNameFormat(), 0, 255));
					if (WfUtils.isEmpty(hiComment.getCurrentSubject()))
						hiComment.setCurrentSubject(hiTask.getSubject());
				});
			});
			// A participant's delegate id is set only on comments whose user id equals the
			// participant's user id; comments without a user id are left alone.
			hiParticipants.forEach(hiParticipant->{
				List<CommentEntity> list = hiCommentMap.get(hiParticipant.getTaskId());
				list.forEach(hiComment->{
					if(hiComment.getUserId()!=null){
						if(hiComment.getUserId().equals(hiParticipant.getUserId())){
							hiComment.setDelegateId(hiParticipant.getDelegateId());
						}
					}
				});
			});
			//保存结果信息
			wfService.getTaskService().updateHicommentsData(hiComments,limitSize);
			return Boolean.FALSE;
		}else {
			// Nothing in this window: while firstdate is still earlier, step lastdate back to
			// startTime; otherwise report the repair as finished. An unparsable firstdate also
			// ends it.
			String  firstDate = (String) require.get(FIRSTDATE);
			try {
				Date parsedFirstDate=format.parse(firstDate);
				if (parsedFirstDate.before(startTime)){
					require.put(LASTDATE,format.format(startTime));
					return  Boolean.FALSE;
				}
			}catch (ParseException e){
				logger.info("first date is null:"+e.getMessage());
			}
			return  Boolean.TRUE;
		}
	}

	/**
	 * 时间内的数据查询
	 * @param startTime  开始时间
	 * @param endTime	结束时间
	 * @param limitSize   获取数量
	 * @return
	 */
	protected List<CommentEntity>  getNeedRepairCommentDatas(Date startTime, Date endTime, int limitSize) {
		WorkflowService wfService =(WorkflowService) ServiceFactory.getService(WorkflowService.class);
		return wfService.getTaskService().getTaskCommentsBetweenTime(startTime, endTime, "time desc", limitSize, Boolean.TRUE);
	}

	/**
	 * 获取10天之前的时间数据
	 * @param date
	 * @return
	 */
	 Date getDateBeforeStep(Date date) {
		Calendar cal = Calendar.getInstance();  //处理日期
		cal.setTime(date);
		cal.add(Calendar.DATE, LIMITDAYS);
		return cal.getTime();
	}


	/**
	 * Sets the global config center entry for key to 'true' with plain SQL, updating the existing
	 * row or inserting one with a newly generated id.
	 */
	protected void updateSingleTableQuery(String key) {
		QFilter filter = new QFilter("key", "=", key);
		QFilter filter2 = new QFilter("type", "=", "global");
		DynamicObject obj = QueryServiceHelper.queryOne("wf_confcenter", "id, value",
				new QFilter[] { filter, filter2 });

		String sql;
		Object[] params;
		if (obj != null) {
			sql = "update t_wf_confcenter set fvalue = 'true' where fid = ?";
			Long id = obj.getLong("id");
			params = new Object[] { id };
		} else {
			sql = "insert into t_wf_confcenter (fid, ftype, fkey, fvalue) values (?, 'global', ?, 'true')";
			Long id = DBServiceHelper.genGlobalLongId();
			params = new Object[] { id, key };
		}
		DB.execute(DBRoute.workflow, sql, params);
	}
}

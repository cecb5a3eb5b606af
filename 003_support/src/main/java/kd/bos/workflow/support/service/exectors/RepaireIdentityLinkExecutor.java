/*
 * Backfills participant (identity link) records with data copied from their tasks, walking
 * backwards through creation time in windows of up to three days. execute runs a number of
 * batches, and each batch asks repairIdentitylinkTable to load the links in the window ending at
 * the stored lastdate. It then fetches their tasks in chunks, copies task fields and configured
 * business extension values onto the links, and saves them. Progress lives in the caller's require
 * map as formatted firstdate and lastdate strings, so repeated calls continue where the last one
 * stopped. When the walk passes firstdate, a global configuration flag is written to mark the
 * repair as done.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.support.model.HistoryRepairTaskParam;
import kd.bos.workflow.support.model.HistoryRepairTaskResult;
import kd.bos.workflow.support.model.RepairTaskState;
import kd.bos.workflow.support.service.HistoryRepairTaskExecutor;

public class RepaireIdentityLinkExecutor implements HistoryRepairTaskExecutor {
	private Log logger = LogFactory.getLog( RepaireIdentityLinkExecutor.class );
	/**
	 * Used both to write dates into require and to parse them back, so stored values must keep
	 * this exact pattern; a value that fails to parse leaves that bound at the current time.
	 */
	private DateFormat format = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
	/**
	 * 初始值
	 **/
	private static final String FIRSTDATE_VALUE = "2017-01-01 00:00:00.000";
	/**
	 * Keys into the require map: lastdate is the upper bound of the next window and firstdate the
	 * earliest time the walk must reach.
	 */
	private static final String LASTDATE = "lastdate";
	private static final String FIRSTDATE = "firstdate";
	/**
	 * in 后面条件最大值，如果超过此值，影响性能；小于此值导致查询次数变多，也会影响性能
	 **/
	private static final int SELECTCOUNT_IN = 300;
	/**
	 * Negative so that Calendar.add steps backwards; each window covers the three days before its
	 * end time.
	 */
	private static final int LIMITDAYS = -3;
	/**
	 * 参与者历史修复完成state
	 */
	private static final String REPAIREIDENTITYLINKCOMPLETE = "workflow.taskentity.repaireIdentityLinkComplete";

	@Override
	public HistoryRepairTaskResult execute(HistoryRepairTaskParam param) throws Exception {
		// times caps the batches run in this call, and limitSize caps the links loaded per batch.
		int times = param.getTimes();
		int limitSize = param.getLimitSize();
		Map<String,Object> require = param.getRequire();
		// firstdate is computed only when absent, so it stays fixed across all later calls that
		// pass the same map back.
		if (require== null){
			require= new HashMap<>(2);
		}
		if(require.get(FIRSTDATE) == null){
			require.put(FIRSTDATE, getFirstDate());
		}
		// Computed once per call and reused by every batch; its entry order fixes the order of the
		// extension values sent with each link.
		Map<String, String> extendBusinessField = getBusinessField("wf_task");
		HistoryRepairTaskResult result = new HistoryRepairTaskResult();
		try {
			// Stops at the first batch that reports completion; otherwise, after times batches, it
			// returns RUNNING with lastdate moved back so the caller can call again with the same
			// require.
			for (int i = 1; i <= times; i++){
				Boolean isFinished = repairIdentitylinkTable(limitSize ,require,extendBusinessField);
				if(isFinished){
					updateSingleTableQuery(REPAIREIDENTITYLINKCOMPLETE);
					result.setState(RepairTaskState.FINISHED);
					result.setRequire(require);
					return result;
				}
			}
		} catch (Exception e) {
			// Any failure, checked or not, reaches the caller as an unchecked exception.
			throw new RuntimeException(e);
		}
		result.setRequire(require);
		result.setState(RepairTaskState.RUNNING);
		return result;
	}

	/**
	 * Collects wf_task fields only when extension task fields are enabled and the field is a
	 * business-mapping extension field; otherwise the map is empty. Each value is the column
	 * alias, prefixed by the table group when present, e.g. group g and alias a give g.a.
	 */
	private Map<String,String> getBusinessField(String scope){
		LinkedHashMap<String, String> fieldMap = new LinkedHashMap<String, String>();
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(scope);
		Boolean allowExtendTaskFields = WfConfigurationUtil.isAllowExtendTaskFields();
		dataEntityType.getAllFields().entrySet().forEach(entry -> {
			if(allowExtendTaskFields && TaskExtendFieldUtil.isBusinessMappingExtField(entry.getValue())){
				if (StringUtils.isNotBlank(entry.getValue().getTableGroup())){
					fieldMap.put(entry.getKey(), entry.getValue().getTableGroup()+"." + entry.getValue().getAlias());
				}else {
					fieldMap.put(entry.getKey(), entry.getValue().getAlias());
				}
			}
		});
		return fieldMap;
	}

	/**
	 * Processes one batch and returns TRUE when the repair is finished, FALSE when older windows
	 * remain.
	 */
	protected Boolean repairIdentitylinkTable(int limitSize ,Map<String,Object> require,Map<String,String> extendBusinessField ) {
		// Without a stored lastdate both bounds default to now, created in this order so endTime
		// is never before firstTime and the first batch scans the three days up to now.
		Date firstTime = new Date();// 比较不能用string字符串
		Date endTime = new Date();
		if (require != null && StringUtils.isNotBlank(require.get(LASTDATE) )){
			try{
				// 需要保证require中上次执行退出后，lastDate和firstdate内没有数据未实现转存。
				firstTime = format.parse((String)require.get(FIRSTDATE));
				endTime = format.parse((String)require.get(LASTDATE));
			}
			catch (Exception e){
				logger.info("日期格式化報錯(不要手輸好吧，讓系統自己寫值):" + e.getMessage() );
			}
		}
		// A window end earlier than firstdate means the walk has passed its start, or the stored
		// values are inconsistent; either way the repair is reported finished.
		if (endTime.before(firstTime)){
			return Boolean.TRUE; // require错误
		}
		Date startTime = getDateBeforeStep(endTime);// 从endTime向前推LIMITDAYS天作为查询开始时间
		WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
		// Sorted newest first, so the last element is the oldest link in the batch.
		List<IdentityLinkEntity> identityLinkEntities = wfService.getTaskService().getTaskIdentityLinkEntityBetweenTime(startTime, endTime, "createdate desc", limitSize);// 查询一段时间内的参与者列表
		List<TaskEntity> taskEntities = new ArrayList<>();
		if (identityLinkEntities != null && identityLinkEntities.size() > 0){
			// tag counts links, not distinct task ids, so a chunk may hold fewer than 300 ids when
			// links share a task; the leftover ids are queried after the loop.
			int tag = 0;
			Set<Long> ids = new HashSet<>(SELECTCOUNT_IN);
			for (int i = 0; i < identityLinkEntities.size(); i++) {
				ids.add(identityLinkEntities.get(i).getTaskId());// 根据参数taskId查询对应的task
				if (++tag == SELECTCOUNT_IN){
					taskEntities.addAll(wfService.getTaskService().findTasksByFilter(new QFilter[]{new QFilter("id","in",ids)}));
					tag = 0;
					ids.clear();
				}
			}
			if (ids.size() > 0){
				taskEntities.addAll(wfService.getTaskService().findTasksByFilter(new QFilter[]{new QFilter("id","in",ids)}));
			}
			Map<Long, TaskEntity> taskMap = new HashMap<>(taskEntities.size());// 参与者与task映射关系
			for (TaskEntity taskEntity : taskEntities) {
				taskMap.put(taskEntity.getId(), taskEntity);
			}
			// 扩展字段
			Map<Long, List<Object>> extendBusinessValue = new HashMap<>(taskEntities.size());
			for (int i = 0; i < identityLinkEntities.size(); i++) {
				IdentityLinkEntity identityLinkEntity = identityLinkEntities.get(i);
				TaskEntity taskEntity = taskMap.get(identityLinkEntity.getTaskId());
				// The oldest link's createdate becomes the next window end, so a full batch of
				// limitSize links covering only a few hours makes the next batch continue from
				// there rather than three days back.
				if(i == identityLinkEntities.size()-1){
					require.put(LASTDATE, format.format(identityLinkEntity.getCreateDate()));
				}

				// Links whose task is not found are still passed to the update with their own
				// values and no extension entry.
				if (taskEntity != null) {
					setTaskPropertityToParticipant(taskEntity, identityLinkEntity);
					List<Object> value = new ArrayList<>();
					DynamicObject object = taskEntity.getDynamicObject();
					// Values are added in the extension map's order so each one lines up with its
					// column.
					for(Map.Entry<String, String> entry : extendBusinessField.entrySet()){
						value.add(object.get(entry.getKey()));
					}
					// Empty when no extension fields are configured, in which case the link gets
					// no entry.
					if(value.size() > 0){
						// 业务扩展字段值
						extendBusinessValue.put(identityLinkEntity.getId(),value);
					}
				}
			}
			// 根据identityLink 的集合进行更新；
			wfService.getTaskService().updateIdentityLinkEntityData(identityLinkEntities,limitSize,extendBusinessField,extendBusinessValue);
		}else {
			// 此段时间内未查询到参与者，时间窗口前移
			String firstDate = (String)require.get(FIRSTDATE);
			// With no links in the window, a firstdate still before the window start moves the end
			// back to startTime, e.g. an end at noon becomes noon three days earlier, and FALSE
			// asks for another batch; otherwise the walk is done.
			try {
				Date parsedFirstDate= format.parse(firstDate);
				if (parsedFirstDate.before(startTime)){// 表示还未到开始时间，提前后移endTime。
					require.put(LASTDATE, format.format(startTime));
					return Boolean.FALSE;
				}
			} catch (ParseException e) {
				// An unparsable firstdate falls through to TRUE, ending the repair.
				logger.info("first date is null:" + e.getMessage());
			}
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * 获取任务执行状态
	 * @param entity
	 * @param taskEntity
	 */
	private void setTaskState(IdentityLinkEntity entity, TaskEntity taskEntity) {
		// Suspension overrides freeze, which overrides the handle state, so an inactive suspended
		// task is recorded as manualSuspended.
		String taskState = taskEntity.getHandleState();
		if(!taskEntity.isActive()){
			taskState="freeze";
		}
		if(!ManagementConstants.ACTIVE.getStateCode().equals(taskEntity.getSuspensionState())){
			taskState="manualSuspended";//当前被挂起
		}

		entity.setTaskState(taskState);
	}

	/**
	 * 设置任务的属性到参与者的属性
	 *
	 * @param taskEntity
	 * @param entity
	 */
	private void setTaskPropertityToParticipant(TaskEntity taskEntity, IdentityLinkEntity entity) {

		entity.setName(taskEntity.getName());
		entity.setTaskDisplay(taskEntity.isDisplay());
		entity.setExecutionId(taskEntity.getExecutionId());
		entity.setTaskDefinitionKey(taskEntity.getTaskDefinitionKey());

		entity.setMobileFormKey(taskEntity.getMobileFormKey());
		entity.setCategory(taskEntity.getCategory());
		entity.setEntityNumber(taskEntity.getEntityNumber());
		entity.setEntityName(taskEntity.getEntityName());
		entity.setBusinessKey(taskEntity.getBusinessKey());
		entity.setProcessingMobilePage(taskEntity.getProcessingMobilePage());
		entity.setProcessingPage(taskEntity.getProcessingPage());
		entity.setSenderId(taskEntity.getSenderId());
		entity.setSenderName(taskEntity.getSenderName());
		entity.setStartName(taskEntity.getStartName());
		entity.setSenderNameFormat(taskEntity.getSenderNameFormat());
		entity.setStartNameFormat(taskEntity.getStartNameFormat());
		setTaskState(entity, taskEntity);

		entity.setBillNo(taskEntity.getBillNo());
		entity.setStarterId(taskEntity.getStarterId());
		entity.setEndType(taskEntity.getEndType());
		entity.setParticipantName(taskEntity.getParticipantName());
		entity.setGroupNumber(taskEntity.getGroupNumber());
		entity.setBillType(taskEntity.getBillType());
		entity.setBizTraceNo(taskEntity.getBizTraceNo());
		entity.setProcessType(taskEntity.getProcessType());
		entity.setBusinessDate(taskEntity.getBusinessDate());
		entity.setBusinessNumber(taskEntity.getBusinessNumber());
		entity.setBusinessFormat(taskEntity.getBusinessFormat());
		entity.setBusinessStr1(taskEntity.getBusinessStr1());
		entity.setBusinessStr2(taskEntity.getBusinessStr2());
		entity.setBusinessDate2(taskEntity.getBusinessDate2());
		entity.setBusinessNumber2(taskEntity.getBusinessNumber2());
		entity.setBusinessMulStr1(taskEntity.getBusinessMulStr1());
		entity.setBusinessMulStr2(taskEntity.getBusinessMulStr2());
		// An existing current subject on the link is kept; the task subject only fills an empty
		// one.
		if(WfUtils.isEmpty(entity.getCurrentSubject())){
			entity.setCurrentSubject(taskEntity.getSubject());
		}
		
		entity.setBizType(taskEntity.getYzjGroupId());
		entity.setSource(taskEntity.getSource());
	}

	/**
	 * Returns the same time of day three days earlier and leaves the given date unchanged.
	 */
	Date getDateBeforeStep(Date date){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DATE, LIMITDAYS);
		return cal.getTime();
	}

	/**
	 * Takes createdate from the first wf_participant row ordered by id (limit 1) and formats it;
	 * an empty table or a failed query yields FIRSTDATE_VALUE.
	 */
	protected String getFirstDate(){
		Date date = null;
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("query_createdate",
				"wf_participant","createdate",null,"id",1)){
			for (Iterator<Row> iterator = dataSet.iterator(); iterator.hasNext();) {
				date = iterator.next().getDate("createdate");
				break;
			}
		}catch (Exception e){
			logger.info(String.format("HistoryRepairTaskResult--queryData isError %s",
					WfUtils.getExceptionStacktrace(e)));
		}
		if (date!=null){
			return format.format(date);
		}
		return FIRSTDATE_VALUE;
	}

	/**
	 * 更新用户指定的key值
	 *
	 * @param key
	 *            key
	 */
	protected void updateSingleTableQuery(String key) {
		// Sets the global configuration entry for key to 'true': it updates the row found by key
		// and type, or inserts a new row with a generated id when none exists.
		QFilter filter = new QFilter("key", "=", key);
		QFilter filter2 = new QFilter("type", "=", "global");
		DynamicObject obj = QueryServiceHelper.queryOne("wf_confcenter", "id, value",
				new QFilter[] { filter, filter2 });
		String sql;
		Object[] params;
		if (obj != null) {
			sql = "update t_wf_confcenter set fvalue = 'true' where fid = ?";
			Long id = obj.getLong("id");
			params = new Object[] { id};
		} else {
			sql = "insert into t_wf_confcenter (fid, ftype, fkey, fvalue) values (?, 'global', ?, 'true')";
			Long id = DBServiceHelper.genGlobalLongId();
			params = new Object[] { id , key };
		}
		DB.execute(DBRoute.workflow, sql, params);
	}
}

/*
 * Drives the list of archive services (the wf_archiveservice records): it formats the progress
 * column, starts re-archiving, guards the new and delete actions, and opens each service's
 * schedule log. A refresh first syncs progress for services in the archiving state by counting
 * finished entries in t_msg_archivelog per schedule, then asks the archive API for results of
 * unfinished schedules and hands finished tasks to MessageArchiveService. Dialogs are tied to
 * their handlers by string ids: "rearchiveService" links the re-archive form to closedCallBack,
 * and "deleteArchiveService-<id>-<number>" links the delete confirmation to confirmCallBack.
 */
package kd.bos.message.archive.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.archive.api.dto.ArchiveDatabase;
import kd.bos.archive.api.dto.ScheduleResultInfo;
import kd.bos.archive.api.dto.TaskResultInfo;
import kd.bos.archive.task.resultnotify.mq.ArchiveResultBody;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.New;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.archive.enumeration.MessageArchiveState;
import kd.bos.message.archive.service.ArchiveApiService;
import kd.bos.message.archive.service.MessageArchiveService;
import kd.bos.message.archive.utils.MessageArchiveUtil;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;

public class MessageArchiveListPlugin extends AbstractListPlugin implements IConfirmCallBack {

	private static Log logger = LogFactory.getLog(MessageArchiveListPlugin.class);

	/**
	 * Custom-parameter key read from this list's own show parameter; both the New guard and
	 * beforeShowBill depend on it.
	 */
	private static final String ARCHIVEENTITY = "archiveEntity";
	private static final String REARCHIVE = "rearchive";
	private static final String DELETE = "delete";


	@Override
	public void packageData(PackageDataEvent evt) {
		DynamicObject rowData = evt.getRowData();
		String progress = rowData.getString("progress");
		// Appends a percent sign once: "45" becomes "45%", "45%" is left alone, and "0" stays a
		// bare zero.
		if (!progress.equals("0") && !progress.endsWith("%")) {
			rowData.set("progress", progress + "%");
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// Only the rearchive toolbar item is handled here; other item keys fall through to the
		// default behaviour.
		ListSelectedRowCollection rows = ((ListView) this.getView()).getSelectedRows();
		if (REARCHIVE.equals(itemKey)) {
			this.rearchive(rows);
		}
	}

	/**
	 * 反归档
	 */
	private void rearchive(ListSelectedRowCollection rows) {
		// Re-archiving works on exactly one service, so zero or several selected rows do nothing.
		if (rows == null || rows.size() != 1) {
			return;
		}
		Long archiveServiceId = (Long) rows.get(0).getPrimaryKeyValue();
		DynamicObject archiveService = BusinessDataServiceHelper.loadSingle(archiveServiceId, "wf_archiveservice");
		if (archiveService == null) {
			logger.info(String.format("rearchive--query no service [%s]", archiveServiceId));
			this.getView()
					.showTipNotification(ResManager.loadKDString("请确认归档服务是否存在。", "MessageArchiveListPlugin_2", "bos-wf-archive", new Object[0]), 3000);
			return;
		}
		// 获取归档资源池
		String databaseZone = archiveService.getString("databasezone");
		ArchiveApiService archiveApiService = MessageArchiveService.create().getArchiveApiService();
		// The service stores only a zone number, so the route key must be looked up among the
		// zones returned by the archive API.
		List<ArchiveDatabase> allDatabaseZones = archiveApiService.getAllDatabaseZones();
		if (allDatabaseZones == null || allDatabaseZones.isEmpty()) {
			logger.info("rearchive--query databasezoneApi is empty");
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("调用接口获取归档库数据失败。", "MessageArchiveListPlugin_12", "bos-wf-archive", new Object[0]),
							3000);
			return;
		}
		// The empty default is kept when no zone number matches, and the isEmpty check below then
		// stops the action with a tip.
		String archiveRouteKey = "";
		for (ArchiveDatabase archiveDatabase : allDatabaseZones) {
			if (archiveDatabase.getNumber().equals(databaseZone)) {
				archiveRouteKey = archiveDatabase.getArchiveRouteKey();
				break;
			}
		}
		if (WfUtils.isEmpty(archiveRouteKey)) {
			logger.info(String.format("rearchive--not find target archiveDatabase[%s]", databaseZone));
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("请确认归档库是否存在。", "MessageArchivePlugin_10", "bos-wf-archive", new Object[0]),
							3000);
			return;
		}
		String archiveEntity = archiveService.getString("archiveentity");
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("wf_rearchive");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// The modal form gets the service id, route key and entity through custom params; its
		// close is routed to closedCallBack by the "rearchiveService" action id.
		parameter.setCustomParam("archiveServiceId", archiveServiceId);
		parameter.setCustomParam("archiveRouteKey", archiveRouteKey);
		parameter.setCustomParam("archiveentity", archiveEntity);
		parameter.setCloseCallBack(new CloseCallBack(this, "rearchiveService"));
		this.getView().showForm(parameter);
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		Object source = args.getSource();
		// The refresh is not cancelled, so the list reloads after the progress of every archiving
		// service has been updated in the lines below.
		if (source instanceof Refresh) {
			//1.获取执行归档的数据
			QFilter stateFilter = new QFilter("state", "=", MessageArchiveState.ARCHIVEING.getValue());
			DynamicObject[] archiveServices =
					BusinessDataServiceHelper.load("wf_archiveservice", "id,archiveentity", new QFilter[]{stateFilter});
			if (archiveServices == null || archiveServices.length == 0) {
				return;
			}
			// Each service is keyed by its id, so a service loaded twice is updated only once.
			Map<Long, String> archiveServiceMapping = new HashMap<Long, String>(archiveServices.length);
			for (DynamicObject archiveService : archiveServices) {
				archiveServiceMapping.put(archiveService.getLong("id"), archiveService.getString("archiveentity"));
			}
			//请求调度接口的进度
			for (Map.Entry<Long, String> entry : archiveServiceMapping.entrySet()) {
				Long archiveServiceId = entry.getKey();
				String archiveEntity = entry.getValue();
				this.updateArchiveServicePropress(archiveServiceId, archiveEntity);
			}
		} else if (source instanceof Donothing) {
			Donothing donothing = (Donothing) source;
			String operateKey = donothing.getOperateKey();
			if ("deletearchive".equalsIgnoreCase(operateKey)) {
				// 执行动作插件
				ListSelectedRowCollection rows = ((ListView) this.getView()).getSelectedRows();
				// Only the first selected row is used for deletion.
				if (rows.isEmpty()) {
					return;
				}
				Long archiveServiceId = (Long) rows.get(0).getPrimaryKeyValue();
				DynamicObject archiveService = BusinessDataServiceHelper.loadSingle(archiveServiceId, "wf_archiveservice");
				if (archiveService != null) {
					String state = archiveService.getString("state");
					// Only a service still in the ARCHIVEWILL state may be deleted; any other
					// state gets a tip instead of a confirmation.
					if (!MessageArchiveState.ARCHIVEWILL.getValue().equals(state)) {
						this.getView().showTipNotification(
								ResManager.loadKDString("该归档服务不可删除。", "MessageArchiveListPlugin_5", "bos-wf-archive", new Object[0]), 3000);
					} else {
						// 提示信息
						String callBackId = String.format("deleteArchiveService-%s-%s", archiveServiceId, archiveService.getString("number"));
						this.getView().showConfirm(ResManager.loadKDString("请确认是否要执行归档服务的删除操作？", "MessageArchiveListPlugin_6", "bos-wf-archive", new Object[0]),
								MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener(callBackId));
					}
					// The operation is cancelled in both branches because the real delete happens
					// only in confirmCallBack after the user confirms. If the service no longer
					// exists, the operation is not cancelled.
					args.setCancel(Boolean.TRUE);
				}
			}
		} else if (source instanceof New) {
			// Creating a service is blocked while the archive system parameter is off.
			if (!WfConfigurationUtil.isEnableArchive()) {
				this.getView().showTipNotification(ResManager
								.loadKDString("请前往“公共设置>参数配置>系统参数>流程服务云”，启用“流程归档服务”参数。", "MessageArchiveListPlugin_9", "bos-wf-archive", new Object[0]),
						3000);
				args.setCancel(Boolean.TRUE);
			} else {
				// 新增时校验实体
				Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
				if (customParams.get(ARCHIVEENTITY) != null) {
					String archiveEntity = (String) customParams.get(ARCHIVEENTITY);
					// For the process-instance entity, historic data must have been repaired
					// before a service can be created.
					if ("wf_hiprocinst".equals(archiveEntity) && !MessageArchiveUtil.isHistoricDataRepairDone()) {
						this.getView().showTipNotification(ResManager
										.loadKDString("历史数据未修复成功，请联系管理员。", "MessageArchiveListPlugin_10", "bos-wf-archive", new Object[0]),
								3000);
						args.setCancel(Boolean.TRUE);
					}
				}
			}
		}
	}

	/**
	 * 确认回调函数
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Ignores every other dialog result and any other callback id, so cancelling the
		// confirmation leaves the record untouched.
		if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult() && callBackId.contains("deleteArchiveService")) {
			// 删除归档服务
			try {
				// The limit of 3 keeps dashes inside the number intact:
				// "deleteArchiveService-123-AS-01" splits into "deleteArchiveService", "123" and
				// "AS-01", so infos[2] is the whole number used in the log text.
				String[] infos = callBackId.split("-", 3);
				Long archiveServiceId = Long.valueOf(infos[1]);
				DeleteServiceHelper.delete("wf_archiveservice", new QFilter[]{new QFilter("id", "=", archiveServiceId)});
				WfUtils.addLog("wf_archiveservice", "deleteArchive",
						String.format(ResManager.loadKDString("归档服务“%s”删除成功。", "MessageArchiveListPlugin_8", "bos-wf-archive", new Object[0])
								, infos[2]));
				this.getView().showSuccessNotification(
						ResManager.loadKDString("删除归档服务成功。", "MessageArchiveListPlugin_7", "bos-wf-archive", new Object[0]), 3000);
				// 刷新清单
				((ListView) this.getView()).refresh();
			} catch (Exception e) {
				// A failure is logged and shown to the user; the list is not refreshed.
				logger.info(String.format("deleteArchive has error: %s", WfUtils.getExceptionStacktrace(e)));
				this.getView().showTipNotification(
						ResManager.loadKDString("删除归档服务失败。", "MessageArchiveListPlugin_13", "bos-wf-archive", new Object[0]), 3000);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		// Only the re-archive form's close is handled here.
		if (actionId != null && "rearchiveService".equals(actionId)) {
			if (evt.getReturnData() != null) {
				String returnData = (String) evt.getReturnData();
				// The form returns a JSON string, and the success notification appears only when
				// its success flag is true; a false or missing flag shows nothing.
				JSONObject data = JSONObject.parseObject(returnData);
				if (data.getBooleanValue("success")) {
					this.getView().showSuccessNotification(
							ResManager.loadKDString("反归档操作执行成功，请关注最终结果。", "MessageRearchivePlugin_1", "bos-wf-archive", new Object[0]),
							3000);
				}
			}
		}
	}

	/**
	 * 更新归档服务进度
	 */
	private void updateArchiveServicePropress(Long archiveServiceId, String archiveEntity) {
		/*
		 * 1.获取需要归档的实体列表
		 * 2.已完成实体数与实体列表数不一致的调度，通过接口查询执行结果并处理
		 */
		DataSet queryDataSet = null;
		// Collects schedules whose entities have not all received a target date; only these are
		// sent to the archive API.
		List<Long> scheduleIds = new ArrayList<Long>();
		try {
			// 1.获取需要归档的实体列表
			QFilter rootFilter = new QFilter("parentnumber", "=", " ").and("entitynumber", "=", archiveEntity);
			QFilter childFilter = new QFilter("parentnumber", "=", archiveEntity);
			DynamicObject[] archiveCascades = BusinessDataServiceHelper.load("bos_cbs_archi_cascade", "number,joinfield",
					new QFilter[]{rootFilter.or(childFilter)});
			// Without cascade configuration there is no expected count to compare against, so
			// progress is not touched.
			if (archiveCascades == null || archiveCascades.length == 0) {
				return;
			}
			int archiveEntitySize = archiveCascades.length;
			StringBuilder sql = new StringBuilder();
			// Counts, per schedule of this service, the log rows that already have a target date,
			// which are treated as finished entities.
			sql.append("select count(fentity) entityCount, fscheduleid scheduleid ");
			sql.append("from t_msg_archivelog where farchiveserviceid = ? ");
			sql.append("and ftargetdate is not null group by fscheduleid;");
			Object[] params = new Object[]{archiveServiceId};
			queryDataSet = DB.queryDataSet("updateServicePropress", DBRoute.workflow, sql.toString(), params);
			Iterator<Row> iterator = queryDataSet.iterator();
			while (iterator.hasNext()) {
				Row row = iterator.next();
				Integer entityCount = row.getInteger("entityCount");
				Long scheduleId = row.getLong("scheduleid");
				// With three cascade entities, a schedule that has two dated log rows is listed
				// for an API query, while one with three is skipped.
				if (entityCount != archiveEntitySize) { // 如果分支未成功
					scheduleIds.add(scheduleId);
				}
			}
		} catch (Exception e) {
			// Query errors are only logged, so a refresh still succeeds, and any schedule ids
			// gathered before the error are still queried.
			logger.info(String.format("refresh-hasError:[%s]", WfUtils.getExceptionStacktrace(e)));
		} finally {
			// The DataSet is closed in finally so the query resources are released even when
			// iteration throws.
			if (queryDataSet != null) {
				queryDataSet.close();
			}
		}
		// When every schedule is complete, the archive API is not called at all.
		if (scheduleIds.isEmpty()) {
			return;
		}
		// 调用档案接口获取执行结果
		MessageArchiveService messageArchiveService = MessageArchiveService.create();
		ArchiveApiService archiveApiService = messageArchiveService.getArchiveApiService();
		List<ScheduleResultInfo> scheduleResultInfos = archiveApiService.getArchiveResult(scheduleIds);
		List<ArchiveResultBody> archiveResultBodies = new ArrayList<ArchiveResultBody>();
		for (ScheduleResultInfo scheduleResultInfo : scheduleResultInfos) {
			List<TaskResultInfo> taskResultInfos = scheduleResultInfo.getTaskResultInfoList();
			for (TaskResultInfo taskResultInfo : taskResultInfos) {
				String result = taskResultInfo.getResult();
				// SUCCESS-成功，FAILED-失败，TERMINATED-终止
				if (!"SUCCESS".equalsIgnoreCase(result) && !"FAILED".equalsIgnoreCase(result) && !"TERMINATED".equalsIgnoreCase(result)) {
					continue;
				}
				RequestContext requestContext = RequestContext.get();
				// Each result body carries the current request's tenant and account, together with
				// the task's entity, route and count, as input for analysisArchiveTaskResultInfo.
				ArchiveResultBody archiveResultBody = new ArchiveResultBody(requestContext.getTenantId(), requestContext.getAccountId(), taskResultInfo.getEntityName(),
						taskResultInfo.getRootEntityName(), taskResultInfo.getResult(), taskResultInfo.getScheduleRcdId(), taskResultInfo.getTaskId(),
						taskResultInfo.getArchiveRoute(), taskResultInfo.getCount());
				archiveResultBodies.add(archiveResultBody);
			}
		}
		// 处理日志，更新状态与进度
		if (!archiveResultBodies.isEmpty()) {
			for (ArchiveResultBody archiveResultBody : archiveResultBodies) {
				messageArchiveService.analysisArchiveTaskResultInfo(archiveResultBody);
			}
		}
	}


	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs args) {
		Object source = args.getSource();
		OperationResult operationResult = args.getOperationResult();
		if (source instanceof Delete) {
			// The schedule job is reconfigured and the log written only when the delete operation
			// reports success.
			if (operationResult != null && operationResult.isSuccess()) {
				MessageArchiveUtil.operateScheduleJob();
				WfUtils.addLog("wf_archiveservice", ResManager.loadKDString("删除", "MessageArchiveListPlugin_1", "bos-wf-archive", new Object[0]),
						ResManager.loadKDString("操作成功。", "MessageArchiveListPlugin_4", "bos-wf-archive", new Object[0]));
			}
		} else if (source instanceof New) {
			// The New operation is logged without checking its operation result.
			WfUtils.addLog("wf_archiveservice", ResManager.loadKDString("新增", "MessageArchiveListPlugin_11", "bos-wf-archive", new Object[0]),
					ResManager.loadKDString("操作成功。", "MessageArchiveListPlugin_4", "bos-wf-archive", new Object[0]));
		} else if (source instanceof Donothing) {
			// Only the rearchive operate key among Donothing operations is logged.
			if (REARCHIVE.equals(args.getOperateKey())) {
				WfUtils.addLog("wf_archiveservice", ResManager.loadKDString("反归档", "MessageArchiveListPlugin_3", "bos-wf-archive", new Object[0]),
						ResManager.loadKDString("操作成功。", "MessageArchiveListPlugin_4", "bos-wf-archive", new Object[0]));
			}
		}
	}

	/**
	 * 展示归档服务调度日志
	 */
	private void showArchiveServiceLog(Long archiverServiceId) {
		String userId = RequestContext.get().getUserId();
		// The page id combines the service and the user, so clicking the same service again reuses
		// that user's open log tab instead of opening a second one.
		String pageId = "wf_archiveservice_" + archiverServiceId + "_" + userId;
		IFormView parentView = this.getView().getParentView();
		IFormView openView = parentView.getView(pageId);
		if (openView == null) {
			ListShowParameter parameter = new ListShowParameter();
			parameter.setBillFormId("wf_archivelog");
			parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
			parameter.getOpenStyle().setTargetKey("_submaintab_");
			parameter.setCaption(ResManager.loadKDString("归档服务调度日志", "MessageArchiveListPlugin_0", "bos-wf-archive", new Object[0]));
			ListFilterParameter listFilterParameter = new ListFilterParameter();
			// The log list is filtered to the schedule log rows of this one service.
			listFilterParameter.setFilter(new QFilter("archiveserviceid", "=", archiverServiceId));
			parameter.setListFilterParameter(listFilterParameter);
			parameter.setPageId(pageId);
			parentView.showForm(parameter);
			// sendFormAction pushes the pending show action of the parent view out in this
			// response; the else branch does the same after activating the existing tab.
			this.getView().sendFormAction(parentView);
		} else {
			openView.activate();
			this.getView().sendFormAction(openView);
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		HyperLinkClickEvent evt = args.getHyperLinkClickEvent();
		String columnName = evt.getFieldName();
		// Clicking the fail-reason cell opens the schedule log for the first selected row.
		if ("failreason".equals(columnName)) {
			ListSelectedRowCollection listSelectedRowCollection =
					((BillList) args.getHyperLinkClickEvent().getSource()).getSelectedRows();
			Long archiverServiceId = (Long) listSelectedRowCollection.get(0).getPrimaryKeyValue();
			// 跳转到归档日志页面
			this.showArchiveServiceLog(archiverServiceId);
			// Cancelling stops the default hyperlink handling, so only the log tab opens.
			args.setCancel(true);
		}
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Bills open with default settings unless this list was opened for a specific entity.
		if (customParams == null || customParams.get(ARCHIVEENTITY) == null) {
			return;
		}
		BillShowParameter parameter = e.getParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// The bill form receives the entity under the lowercase key archiveentity, which differs
		// from the key this list reads.
		parameter.setCustomParam("archiveentity", customParams.get(ARCHIVEENTITY));
	}

}

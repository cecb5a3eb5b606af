/*
 * Scores credit when a workflow node is left, but only if the node's credit-control custom
 * property holds the string "true". It puts the task id, node details and four task variables into
 * a string map, sends it to the fircm credit service, and saves any non-null result as a process
 * variable.
 */
package kd.bos.workflow.ext.fi.fircm;

import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.ExecutionListener;
import kd.bos.workflow.api.WorkflowElement;

public class CreditApprovalNodeLeaveListener implements ExecutionListener {
	
	private static final String CREDITCONTROL = "creditcontrol_ssc";
	private static final String CREDITSUBSCOREINFO = "creditSubScoreInfo";
	
	@Override
	public void notify(AgentExecution execution) {
		// 获取当前节点上的信用控制属性值，只有为true时才进入
		WorkflowElement flowElement = execution.getCurrentFlowElement();
		Object controlObj = flowElement.getCustomPropValue(CREDITCONTROL);
		// equals("true") matches only a String, so a Boolean true property value does not turn
		// control on.
		boolean creControl = (controlObj != null) && (controlObj.equals("true"));
		if (!creControl) {
			return;
		}
		
		// 将任务参数和所需数据放入map传给后台处理
		Map<String, String> bizHandleData = new HashMap<String, String>(8);
		bizHandleData.put("entityNumber", execution.getEntityNumber());
		Long currentTaskId = execution.getCurrentTaskId();
		// A null task id leaves the key out of the map, while the other keys are put even when
		// their value is null.
		if (currentTaskId != null)
			bizHandleData.put("currentTaskId", currentTaskId.toString());
		bizHandleData.put("flowElementType", flowElement.getType());
		bizHandleData.put("flowElementId", flowElement.getId());
		bizHandleData.put("flowElementName", flowElement.getName());
		
		AgentTask currentTask = execution.getCurrentTask();
		bizHandleData.put("creditScoreRule", (String)currentTask.getVariable("creditscorerule"));
		bizHandleData.put("auditType", (String)currentTask.getVariable("auditType"));
		bizHandleData.put("handleWay", (String)currentTask.getVariable("handleWay"));
		// The task variable read here has the same name as the process variable set below.
		bizHandleData.put("creditSubScoreInfoStr", (String)currentTask.getVariable("creditSubScoreInfo"));
		
		// The cast throws ClassCastException if the service returns anything other than a String
		// or null.
		String creditScoreInfo = (String)DispatchServiceHelper.invokeBizService("fi", "fircm", "ICreditService", "handleCreditScoreWhenWFNodeLeave", new Object[]{bizHandleData});
		
		// 处理过程正常，则更新信用分到流程
		if (creditScoreInfo != null) {
			// A null result leaves the existing variable unchanged.
			execution.setVariable(CREDITSUBSCOREINFO, creditScoreInfo);
		}
	}
}

/*
 * Retries dead-letter workflow jobs that match a configured error type and error code and whose
 * exception message contains any configured fragment. Each run reads a paging cursor from the
 * configuration center, which is the last dead-letter id examined. It then queries up to maxDelNum
 * rows with larger ids, in id order, and resumes each matching job by revoking the suspension of
 * its process instance. Finally it stores the last examined id back as the new cursor. The
 * scheduler parameters maxDelNum, errorType, errorCode and exceptionMsg override the defaults held
 * in the constants.
 */
package kd.bos.workflow.support.task;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.support.util.WfSupportUtil;

public class AutoRetryCustomTask extends AbstractTask {

	private Log log = LogFactory.getLog(this.getClass());
	
	/**
	 * Default page size. The maxDelNum parameter replaces it and must arrive as a String of
	 * digits, because it is cast before it is parsed.
	 */
	private static final Integer MAXDELNUM = 100;			  //每次调度进行重试的死信工作流数量

	private static final String ERRORTYPE = "business";		  //需要重试的死信工作流错误类型,business:业务错误,system:系统错误
	
	private static final String ERRORCODE = "bos.wf.biz.businessBizOperationError"; //需要重试的死信工作流错误编码
	
	private static final String LASTJOBID = "wf.autoRetryCustomTask.lastJobId";	  //上次迭代到的死信工作流ID
	
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {
		//调度参数调整每次的最大处理单据数量
		Integer maxDelNum = MAXDELNUM;
		if(param.get("maxDelNum") != null)
			maxDelNum = Integer.parseInt((String)param.get("maxDelNum"));
		log.info("AutoRetryCustomTask maxDelNum is :" + maxDelNum);
		
		//调度参数调整需要重试的死信工作流错误类型
		String errorType = ERRORTYPE;
		if(param.get("errorType") != null) 
			errorType = (String)param.get("errorType");
		log.info("AutoRetryCustomTask errorType is :" + errorType);
		
		//调度参数调整需要重试的死信工作流错误编码
		String errorCode = ERRORCODE;
		if(param.get("errorCode") != null)
			errorCode = (String)param.get("errorCode");
		log.info("AutoRetryCustomTask errorCode is :" + errorCode);
		
		//调度参数调整需要重试的死信工作流报错信息,同一错误编码下可以有多种报错信息,不同报错信息采用$分割
		String[] exceptionMsgParams = {ResManager.loadKDString("该对象被锁定", "AutoRetryCustomTask_1", "bos-wf-unittest")};
		if(param.get("exceptionMsg") != null) {
			String exceptionMsgParam = (String)param.get("exceptionMsg");
			// Splits on a literal dollar sign, so "A$B" yields two fragments, and a message
			// matches if it contains either one.
			exceptionMsgParams = exceptionMsgParam.split("\\$");
		}
		log.info("AutoRetryCustomTask exceptionMsg is :" + Arrays.toString(exceptionMsgParams));
		
		//上次迭代到的死信工作流ID
		Long jobId = 0L;
		Object configCenterVal = WfConfigurationUtil.getConfigCenterVal(LASTJOBID);
		if (configCenterVal != null) {
			jobId = Long.parseLong((String)configCenterVal);
		}
		
		DataSet ds = null;
        WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        try {
			QFilter q1 = new QFilter("id",">",jobId);
			QFilter q2 = new QFilter("errortype","=",errorType);
			QFilter q3 = new QFilter("errorcode","=",errorCode);
			ds = QueryServiceHelper.queryDataSet(this.createAlgoKey(),"wf_deadletterjob","id,exceptionmessage",new QFilter[] {q1,q2,q3},"id",maxDelNum);
			if (!ds.isEmpty()) {
				Iterator<Row> iterator = ds.iterator();
				Long lastJobId = 0L;
				while (iterator.hasNext()) {
					Row row = iterator.next();
					// Tracks every row read, matched or not, so the saved cursor moves past rows
					// that did not match and they are not examined again.
					lastJobId = row.getLong("id");
					String exceptionMsg = row.getString("exceptionmessage");
					
					//错误信息按$拆分后会形成一个数组，然后检查实际的异常信息是否包含数组中的任一字符串
					boolean found = Arrays.stream(exceptionMsgParams).anyMatch(s1 -> exceptionMsg.contains(s1));
					if (found) {
						//采用挂起的流程实例重试的方式来处理死信工作流
						wfService.getManagementService().revokeSuspendProcessInstancesByIds(row.getLong("id"), null);
					}
				}
				//记录本次迭代的最后一个处理过的死信工作流实例ID
	    		WfSupportUtil.updateWfConfCenterInfo("global", LASTJOBID, String.valueOf(lastJobId), "autoRetryCustomTask");						
			}
		}finally {
			if (ds != null)
				ds.close();
		}
	}
	
	/**
	 * 按调用方的方法名生成算子key
	 */
	private String createAlgoKey() {
		// Index 0 is getStackTrace, 1 is this method and 2 is its caller, so when called from
		// execute the key ends in ".AutoRetryCustomTask.execute".
		String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
		return new StringBuffer().append("bos.wf.").append(this.getClass().getName()).append(".").append(methodName).toString();
	}

}

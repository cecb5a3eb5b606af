/*
 * Retries deployment of process templates whose deploy records failed, run as a history repair
 * task. It loads the wf_deploysql rows of type proctpl with issuccess false, newest id first, and
 * passes each row to the inherited deployProcTemplate. The task reports FINISHED unless any of
 * those deployments returns an unsuccessful UpgradeResult, in which case it reports TOHANDLE.
 */
package kd.bos.workflow.support.service.exectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.support.model.HistoryRepairTaskParam;
import kd.bos.workflow.support.model.HistoryRepairTaskResult;
import kd.bos.workflow.support.model.RepairTaskState;
import kd.bos.workflow.support.service.HistoryRepairTaskExecutor;
import kd.bos.workflow.upgrade.WorkflowPresetProcTemplateServiceImpl;

/**
 * Description: 系统预置流程模板部署任务
 */
public class PresetProcessTemplateServiceExecutor extends WorkflowPresetProcTemplateServiceImpl implements
    HistoryRepairTaskExecutor {

    @Override
    public HistoryRepairTaskResult execute(HistoryRepairTaskParam param) throws Exception {
        HistoryRepairTaskResult result = new HistoryRepairTaskResult();
        // FINISHED is the default, so both the no-rows return and an all-successful loop end in
        // this state.
        result.setState(RepairTaskState.FINISHED);

        String fields = "id, filename, filecontent, issuccess, executiontime, errorinfo";
        QFilter[] filters = new QFilter[]{new QFilter("issuccess", "=", false),
            new QFilter("type", "=", "proctpl")};
        DynamicObject[] deployInfos = BusinessDataServiceHelper.load("wf_deploysql", fields, filters, "id desc");
        // With no failed rows there is nothing to retry, and the task ends as FINISHED at once.
        if(deployInfos.length < 1){
            log.error("No unsuccessful scripts executed.");
            return result;
        }

        // Every row is attempted even after one fails, and a single failure is enough to turn the
        // whole run into TOHANDLE.
        boolean success = true;
        for(DynamicObject deployInfo : deployInfos){
            log.info(String.format("begin deploy procTemplate %s.", deployInfo.getString("filename")));
            UpgradeResult ret = deployProcTemplate(deployInfo);
            if(!ret.isSuccess()){
                success = false;
            }
        }
        if(!success){
            result.setState(RepairTaskState.TOHANDLE);
        }
        return result;
    }
}

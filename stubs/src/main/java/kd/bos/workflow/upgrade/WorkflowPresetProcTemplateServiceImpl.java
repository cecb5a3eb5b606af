/*
 * Stand-in for the workflow engine's preset template deployment: a wf_deploysql row deploys when
 * its file content is not blank; otherwise it keeps an error.
 */
package kd.bos.workflow.upgrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;

public class WorkflowPresetProcTemplateServiceImpl {

    protected Log log = LogFactory.getLog(getClass());

    public UpgradeResult deployProcTemplate(DynamicObject deployInfo) {
        boolean success = StringUtils.isNotBlank(deployInfo.get("filecontent"));
        deployInfo.set("issuccess", success);
        deployInfo.set("executiontime", WfUtils.now());
        deployInfo.set("errorinfo", success ? null : "empty file content: " + deployInfo.getString("filename"));
        SaveServiceHelper.save(new DynamicObject[] {deployInfo});
        return new UpgradeResult(success);
    }
}

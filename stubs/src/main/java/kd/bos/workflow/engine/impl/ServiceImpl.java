/* Stand-in for the workflow engine's service base: gives subclasses the engine's command executor. */
package kd.bos.workflow.engine.impl;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;

public class ServiceImpl {

    protected CommandExecutor commandExecutor;

    public ServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.commandExecutor = processEngineConfiguration.getCommandExecutor();
    }
}

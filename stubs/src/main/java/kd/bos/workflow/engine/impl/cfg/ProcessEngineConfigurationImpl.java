/* Stand-in for the workflow engine's configuration: holds its command executor. */
package kd.bos.workflow.engine.impl.cfg;

import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;

public class ProcessEngineConfigurationImpl {

    private final CommandExecutor commandExecutor = new CommandExecutor();

    public CommandExecutor getCommandExecutor() {
        return commandExecutor;
    }
}

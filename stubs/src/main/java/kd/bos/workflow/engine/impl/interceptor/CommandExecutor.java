/* Stand-in for the workflow engine's command executor: runs a command with a new command context. */
package kd.bos.workflow.engine.impl.interceptor;

public class CommandExecutor {

    public <T> T execute(Command<T> command) {
        return command.execute(new CommandContext());
    }
}

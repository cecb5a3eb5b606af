package example;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.support.model.HistoryRepairTaskParam;
import kd.bos.workflow.support.model.HistoryRepairTaskResult;
import kd.bos.workflow.support.service.HistoryRepairTaskExecutor;

/**
 * The platform's part of the example: creates the project's classes and calls them as the platform
 * does, on the database named by kd.db.url, and prints what comes back.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        switch (args[0]) {
            case "repair":
                repair(args[1], options(args, 2));
                break;
            case "task":
                task(args[1], options(args, 2));
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + args[0]);
        }
    }

    /** The repair framework's call: times and limitSize, the other keys go into require. */
    private static void repair(String executorName, Map<String, Object> options) throws Exception {
        HistoryRepairTaskExecutor executor = (HistoryRepairTaskExecutor) Class.forName(
            qualified("kd.bos.workflow.support.service.exectors.", executorName)).newInstance();
        HistoryRepairTaskParam param = new HistoryRepairTaskParam();
        param.setTimes(Integer.parseInt(String.valueOf(options.remove("times"))));
        param.setLimitSize(Integer.parseInt(String.valueOf(options.remove("limitSize"))));
        param.setRequire(options);
        HistoryRepairTaskResult result = executor.execute(param);
        System.out.println("state: " + result.getState());
        System.out.println("require: " + result.getRequire());
    }

    /** The scheduler's call with the job's parameters. */
    private static void task(String taskName, Map<String, Object> options) throws Exception {
        AbstractTask task = (AbstractTask) Class.forName(qualified("kd.bos.workflow.support.task.", taskName)).newInstance();
        task.execute(RequestContext.get(), options);
        System.out.println("done: " + taskName);
    }

    private static String qualified(String packageName, String name) {
        return name.contains(".") ? name : packageName + name;
    }

    private static Map<String, Object> options(String[] args, int from) {
        Map<String, Object> options = new LinkedHashMap<>();
        for (int i = from; i < args.length; i++) {
            int at = args[i].indexOf('=');
            options.put(args[i].substring(0, at), args[i].substring(at + 1));
        }
        return options;
    }
}

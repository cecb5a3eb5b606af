package example;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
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
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.message.archive.plugin.MessageArchiveListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.impl.agent.AgentExecutionImpl;
import kd.bos.workflow.engine.impl.agent.AgentTaskImpl;
import kd.bos.workflow.engine.impl.agent.WorkflowElementImpl;
import kd.bos.workflow.ext.fi.fircm.CreditApprovalNodeLeaveListener;
import kd.bos.workflow.support.model.HistoryRepairTaskParam;
import kd.bos.workflow.support.model.HistoryRepairTaskResult;
import kd.bos.workflow.support.service.HistoryRepairTaskExecutor;
import kd.bos.workflow.task.service.impl.MessageLogServiceImpl;

/**
 * The platform's part of the example: creates the project's classes and calls them as the platform
 * does, on the database named by kd.db.url, and prints what comes back.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        // the signed-in user is the one who starts the example
        RequestContext.get().setUserName(System.getProperty("user.name"));
        // With no arguments, args[0] throws ArrayIndexOutOfBoundsException before any dispatch.
        switch (args[0]) {
            case "repair":
                // Options start after the executor name, at index 2; credit takes no name, so its
                // options start at 1.
                repair(args[1], options(args, 2));
                break;
            case "task":
                task(args[1], options(args, 2));
                break;
            case "credit":
                credit(options(args, 1));
                break;
            case "todo":
                todo(args);
                break;
            case "archive":
                archive(args);
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + args[0]);
        }
    }

    /**
     * The repair framework's call: times and limitSize, require='{json}' (a require printed before) and
     * the other keys go into require.
     */
    private static void repair(String executorName, Map<String, Object> options) throws Exception {
        // newInstance needs a public no-arg constructor on the named class.
        HistoryRepairTaskExecutor executor = (HistoryRepairTaskExecutor) Class.forName(
            qualified("kd.bos.workflow.support.service.exectors.", executorName)).newInstance();
        HistoryRepairTaskParam param = new HistoryRepairTaskParam();
        // times and limitSize are removed so that they do not also end up in require; a missing
        // one becomes the text "null", and parseInt then throws NumberFormatException.
        param.setTimes(Integer.parseInt(String.valueOf(options.remove("times"))));
        param.setLimitSize(Integer.parseInt(String.valueOf(options.remove("limitSize"))));
        Object require = options.remove("require");
        if (require != null) {
            // putAll runs after the command-line keys are in, so keys from the require JSON win:
            // require='{"a":1}' together with a=2 leaves a at 1.
            options.putAll(SerializationUtils.fromJsonString((String) require, Map.class));
        }
        // The options map itself becomes require, holding every key left after the removals.
        param.setRequire(options);
        HistoryRepairTaskResult result = executor.execute(param);
        System.out.println("state: " + result.getState());
        // The result's require is printed as JSON, so it can be passed back as require='...' on
        // the next run.
        System.out.println("require: " + SerializationUtils.toJsonString(result.getRequire()));
    }

    /** The scheduler's call with the job's parameters. */
    private static void task(String taskName, Map<String, Object> options) throws Exception {
        AbstractTask task = (AbstractTask) Class.forName(qualified("kd.bos.workflow.support.task.", taskName)).newInstance();
        // Every option is passed to the task as a job parameter, with its value as text.
        task.execute(RequestContext.get(), options);
        System.out.println("done: " + taskName);
    }

    /**
     * The engine's call on leaving a node: entityNumber, taskId, nodeType, nodeId and nodeName build the
     * execution and its node, prop.X is the node's custom property X, other keys are the task's
     * variables (the execution starts with them too).
     */
    private static void credit(Map<String, Object> options) {
        String entityNumber = (String) options.remove("entityNumber");
        Object taskId = options.remove("taskId");
        Map<String, Object> props = new LinkedHashMap<>();
        WorkflowElementImpl node = new WorkflowElementImpl((String) options.remove("nodeType"),
            (String) options.remove("nodeId"), (String) options.remove("nodeName"), props);
        // Iterates over a copy of the keys because the loop removes entries from options; looping
        // the live key set would throw ConcurrentModificationException. For example, prop.limit=5
        // becomes node property limit with the value "5".
        for (String key : new ArrayList<>(options.keySet())) {
            if (key.startsWith("prop.")) {
                props.put(key.substring(5), options.remove(key));
            }
        }
        // taskId arrives as text and is parsed to Long, or stays null when absent; the execution
        // gets its own copy of the remaining options as variables.
        AgentExecutionImpl execution = new AgentExecutionImpl(entityNumber,
            taskId == null ? null : Long.valueOf((String) taskId), new AgentTaskImpl(options), node,
            new LinkedHashMap<>(options));
        new CreditApprovalNodeLeaveListener().notify(execution);
        // Printed after the listener ran, so any variables it set show up here.
        System.out.println("variables: " + execution.getVariables());
    }

    /**
     * The task centre's calls: sync jobId (the job loaded from t_wf_job as the engine does), retry ids,
     * get ids fields, insert context-json todo-json channel todoState; prints the rows written or read.
     */
    private static void todo(String[] args) {
        MessageLogServiceImpl service = new MessageLogServiceImpl(new ProcessEngineConfigurationImpl());
        switch (args[1]) {
            case "sync":
                DynamicObject job = BusinessDataServiceHelper.loadSingle(Long.valueOf(args[2]), "wf_job");
                service.createOrUpdateTaskJobFromEntity((JobEntity) () -> job);
                // A job without a root job id is its own root, so the job with id 100 in the tests
                // is printed under root 100.
                Object rootJobId = job.get("rootJobId") == null ? job.get("id") : job.get("rootJobId");
                print("t_wf_taskjob", "frootjobid = ?", rootJobId);
                // Retry log rows point to their sync row through fchannellogid = fid, hence the
                // subquery.
                print("t_wf_taskjobretrylog", "fchannellogid in (select fid from t_wf_taskjob where frootjobid = ?)", rootJobId);
                break;
            case "retry":
                // The explicit type argument fixes T as Entity, so the printing lambda can call
                // getDynamicObject.
                service.<Entity>retryTaskJobByIds(WfUtils.stringToCollection(args[2], ","))
                    .forEach(entity -> System.out.println("t_wf_job: " + entity.getDynamicObject().getValues()));
                break;
            case "get":
                service.<Entity>getTaskJobsByIds(WfUtils.stringToCollection(args[2], ","), args[3])
                    .forEach(entity -> System.out.println("t_wf_taskjob: " + entity.getDynamicObject().getValues()));
                break;
            case "insert":
                service.insertTaskJob(SerializationUtils.fromJsonString(args[2], MessageContext.class),
                    SerializationUtils.fromJsonString(args[3], ToDoInfo.class), args[4], args[5]);
                // insertTaskJob returns nothing, so the row with the highest fid is printed as the
                // inserted one; this relies on no other insert coming in between.
                print("t_wf_taskjob", "fid = (select max(fid) from t_wf_taskjob)");
                break;
            default:
                throw new IllegalArgumentException("unknown todo command: " + args[1]);
        }
    }

    /**
     * The archive services list with its plug-in: list [archiveEntity], refresh, rearchive ids [return-json],
     * deletearchive ids yes|no, new [archiveEntity], delete ids, failreason id...; ids select the rows (a
     * comma list, empty for none). Each fires the plug-in's events as the platform does: a click, the
     * operation's before and after events (a delete succeeds when it deleted a row), then a confirm
     * answered or a form closed with the value given.
     */
    private static void archive(String[] args) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("wf_archiveservice");
        MessageArchiveListPlugin plugin = new MessageArchiveListPlugin();
        // The view is built around the plug-in, so view calls such as refresh reach its handlers.
        ListView view = new ListView(parameter, new FormView(new FormShowParameter(), null), plugin);
        String command = args[1];
        // Only list and new read args[2] as an archive entity; the other commands read it as ids.
        if (("list".equals(command) || "new".equals(command)) && args.length > 2) {
            parameter.setCustomParam("archiveEntity", args[2]);
        }
        switch (command) {
            case "list":
                view.refresh();
                break;
            case "refresh":
                // The work is the view's refresh, always counted as a success.
                operate(plugin, "refresh", new Refresh(), () -> {
                    view.refresh();
                    return true;
                });
                break;
            case "rearchive":
                select(view, args[2]);
                // No work is done here and success is always true; any effect comes from the
                // plug-in's handlers.
                operate(plugin, "rearchive", new Donothing("rearchive"), () -> true);
                // When a return value is given and the plug-in opened a form, the close is
                // replayed with that form's callback action id, so the plug-in can match it to its
                // request.
                if (args.length > 3 && view.getShownForm() != null) {
                    plugin.closedCallBack(new ClosedCallBackEvent(view.getShownForm().getCloseCallBack().getActionId(), args[3]));
                }
                break;
            case "deletearchive":
                select(view, args[2]);
                operate(plugin, "deletearchive", new Donothing("deletearchive"), () -> true);
                // An answer is sent only when the plug-in asked for confirmation; any value other
                // than yes answers No.
                if (view.getConfirm() != null) {
                    plugin.confirmCallBack(new MessageBoxClosedEvent(view.getConfirm().getCallBackId(),
                        "yes".equals(args[3]) ? MessageBoxResult.Yes : MessageBoxResult.No));
                }
                break;
            case "new":
                // beforeShowBill runs before showForm, so the plug-in can adjust the bill
                // parameters before the form is shown.
                operate(plugin, "new", new New(), () -> {
                    BillShowParameter bill = new BillShowParameter();
                    bill.setFormId("wf_archiveservice");
                    plugin.beforeShowBill(new BeforeShowBillFormEvent(bill));
                    view.showForm(bill);
                    return true;
                });
                break;
            case "delete":
                select(view, args[2]);
                // Success means at least one row was deleted; the same id list drives both the
                // selection and the delete, and the refresh afterwards shows the rows that remain.
                operate(plugin, "delete", new Delete(), () -> DeleteServiceHelper.delete("wf_archiveservice",
                    new QFilter[] {new QFilter("id", "in", WfUtils.stringToCollection(args[2], ","))}) > 0);
                view.refresh();
                break;
            case "failreason":
                // Each argument is its own selection with its own hyperlink click, so "failreason
                // 3 4" fires two clicks, one for each row.
                for (int i = 2; i < args.length; i++) {
                    select(view, args[i]);
                    plugin.billListHyperLinkClick(new HyperLinkClickArgs(
                        new HyperLinkClickEvent(new BillList(view.getSelectedRows()), "failreason")));
                }
                break;
            default:
                throw new IllegalArgumentException("unknown archive command: " + command);
        }
    }

    /** A click, the operation's before event and, unless a plug-in cancels it, its work and after event with its success. */
    private static void operate(MessageArchiveListPlugin plugin, String key, Object operation, BooleanSupplier work) {
        // Order matters: click, before event, then work and after event only if not cancelled, so
        // a cancelled operation does no work and fires no after event.
        plugin.itemClick(new ItemClickEvent(key));
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operation);
        plugin.beforeDoOperation(before);
        if (!before.isCancel()) {
            plugin.afterDoOperation(new AfterDoOperationEventArgs(key, operation, new OperationResult(work.getAsBoolean())));
        }
    }

    private static void select(ListView view, String ids) {
        // Clearing first makes each call replace the selection instead of adding to it.
        view.getSelectedRows().clear();
        for (Long id : WfUtils.stringToCollection(ids, ",")) {
            view.getSelectedRows().add(new ListSelectedRow(id));
        }
    }

    private static void print(String table, String where, Object... params) {
        // The where text is spliced into the SQL, and params bind to its ? marks in order.
        for (Row row : DB.queryDataSet(table, DBRoute.workflow, "select * from " + table + " where " + where, params)) {
            System.out.println(table + ": " + row);
        }
    }

    /**
     * For example, qualified("kd.bos.workflow.support.task.", "MyTask") gives
     * kd.bos.workflow.support.task.MyTask, while a name that already has a dot is kept as it is.
     */
    private static String qualified(String packageName, String name) {
        return name.contains(".") ? name : packageName + name;
    }

    private static Map<String, Object> options(String[] args, int from) {
        Map<String, Object> options = new LinkedHashMap<>();
        for (int i = from; i < args.length; i++) {
            // Splitting at the first '=' keeps later ones in the value, as in require={"a":"b=c"}.
            // An argument with no '=' gives -1 and makes substring throw. A repeated key
            // overwrites the earlier value.
            int at = args[i].indexOf('=');
            options.put(args[i].substring(0, at), args[i].substring(at + 1));
        }
        return options;
    }
}

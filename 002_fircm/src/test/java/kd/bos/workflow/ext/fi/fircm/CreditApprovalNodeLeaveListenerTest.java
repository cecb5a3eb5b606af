/*
 * Checks the credit approval node leave listener by running it on a hand-built execution and
 * reading back the creditSubScoreInfo variable. The leave helper sets the node's creditcontrol_ssc
 * property, a scoring rule, an approve audit type and an existing n0 entry.
 */
package kd.bos.workflow.ext.fi.fircm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.engine.impl.agent.AgentExecutionImpl;
import kd.bos.workflow.engine.impl.agent.AgentTaskImpl;
import kd.bos.workflow.engine.impl.agent.WorkflowElementImpl;

class CreditApprovalNodeLeaveListenerTest {

    /**
     * The answer is read from the execution's variable map, which starts as a copy of the task
     * variables.
     */
    private static Map<String, Object> leave(Object control, Long taskId, String rule) {
        Map<String, Object> props = new HashMap<>();
        props.put("creditcontrol_ssc", control);
        Map<String, Object> taskVars = new HashMap<>();
        taskVars.put("creditscorerule", rule);
        taskVars.put("auditType", "approve");
        taskVars.put("creditSubScoreInfo", "{\"n0\":{}}");
        AgentExecutionImpl execution = new AgentExecutionImpl("ar_bill", taskId, new AgentTaskImpl(taskVars),
            new WorkflowElementImpl("UserTask", "n1", "Check", props), new HashMap<>(taskVars));
        new CreditApprovalNodeLeaveListener().notify(execution);
        return execution.getVariables();
    }

    @Test
    void setsTheCreditServiceAnswerWhenControlIsOn() {
        // With control "true" the JSON keeps n0 and gains an entry under the node id n1. That
        // entry holds the entity, task id, element type, name, rule and audit type.
        JSONObject info = JSON.parseObject((String) leave("true", 7L, "R1").get("creditSubScoreInfo"));
        assertEquals("{}", info.getString("n0"));
        JSONObject node = info.getJSONObject("n1");
        assertEquals("ar_bill|7|UserTask|Check|R1|approve", node.getString("entityNumber") + "|"
            + node.getString("currentTaskId") + "|" + node.getString("flowElementType") + "|"
            + node.getString("flowElementName") + "|" + node.getString("creditScoreRule") + "|"
            + node.getString("auditType"));
        // A null task id leaves currentTaskId out of the n1 entry.
        assertEquals(false, JSON.parseObject((String) leave("true", null, "R1").get("creditSubScoreInfo"))
            .getJSONObject("n1").containsKey("currentTaskId"));
    }

    @Test
    void leavesTheExecutionWithControlOffOrNoAnswer() {
        // Only the exact string "true" switches control on: null, "false", upper case and a
        // Boolean TRUE all leave the variable as it was.
        for (Object control : new Object[] {null, "false", "TRUE", Boolean.TRUE}) {
            assertEquals("{\"n0\":{}}", leave(control, 7L, "R1").get("creditSubScoreInfo"));
        }
        // A missing scoring rule also leaves the variable unchanged.
        assertEquals("{\"n0\":{}}", leave("true", 7L, null).get("creditSubScoreInfo"));
    }
}

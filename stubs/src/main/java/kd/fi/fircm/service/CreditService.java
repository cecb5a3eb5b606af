/*
 * Stand-in for the credit application's service ICreditService (cloud fi, app fircm): on leaving an
 * approval node, the credit sub-score info (JSON, by node id) gets this node's entry from the data given.
 */
package kd.fi.fircm.service;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class CreditService {

    public String handleCreditScoreWhenWFNodeLeave(Map<String, String> data) {
        if (data.get("creditScoreRule") == null) {
            return null;
        }
        String infoStr = data.get("creditSubScoreInfoStr");
        JSONObject info = infoStr == null ? new JSONObject() : JSON.parseObject(infoStr);
        JSONObject node = new JSONObject();
        node.putAll(data);
        node.remove("creditSubScoreInfoStr");
        info.put(data.get("flowElementId"), node);
        return info.toJSONString();
    }
}

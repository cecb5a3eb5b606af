/* Stand-in for the workflow engine's batch SQL: fills "(?)" with one ? per id, batch by batch. */
package kd.bos.workflow.engine;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class WfDBUtils {

    /** The last flag is taken for the platform's call and not used by the stand-in. */
    public static void executeBatchDeleteByIn(String sql, List<Object> ids, int batchSize, boolean flag) {
        for (int from = 0; from < ids.size(); from += batchSize) {
            List<Object> batch = ids.subList(from, Math.min(from + batchSize, ids.size()));
            DB.execute(DBRoute.workflow, sql.replace("(?)", "(" + WfUtils.getQuestionMarkList(batch.size()) + ")"), batch.toArray());
        }
    }
}

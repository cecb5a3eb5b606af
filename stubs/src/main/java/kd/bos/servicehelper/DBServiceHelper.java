/* Stand-in for the platform's id generator: an H2 sequence. */
package kd.bos.servicehelper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return DB.queryDataSet("id", DBRoute.workflow, "select next value for seq_global_id id").next().getLong("id");
    }
}

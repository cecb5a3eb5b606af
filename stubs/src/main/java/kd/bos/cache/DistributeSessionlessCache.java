/*
 * Stand-in for the platform's distributed cache: the values of a region are kept in the database
 * (t_cache_distribute, per region and key), so they outlive a run and all who share the database see them.
 */
package kd.bos.cache;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DistributeSessionlessCache {

    private final String region;

    DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public Object get(String key) {
        for (Row row : DB.queryDataSet("cache", DBRoute.workflow,
            "select fvalue from t_cache_distribute where fregion = ? and fkey = ?", region, key)) {
            return row.get("fvalue");
        }
        return null;
    }

    public void put(String key, Object value) {
        DB.execute(DBRoute.workflow, "merge into t_cache_distribute (fregion, fkey, fvalue) key (fregion, fkey) values (?, ?, ?)",
            region, key, value);
    }
}

/*
 * Stand-in for the platform's ORM over the H2 tables: entity to table t_ + number (wf_msg_message
 * and wf_archivelog live where the given SQL names them), field to column f + the name in lower
 * case; fields are selected under the names given, always with id.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Set<String> names = new LinkedHashSet<>();
        names.add("id");
        for (String field : fields.split(",")) {
            names.add(field.trim());
        }
        StringBuilder sql = new StringBuilder("select ");
        for (String name : names) {
            sql.append(column(name)).append(" \"").append(name).append("\",");
        }
        sql.setLength(sql.length() - 1);
        List<Object> params = new ArrayList<>();
        sql.append(" from ").append(table(entity)).append(where(filters, params));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            sql.append(" order by ");
            for (String order : orderBy.split(",")) {
                String[] parts = order.trim().split("\\s+");
                sql.append(column(parts[0])).append(parts.length > 1 ? " " + parts[1] : "").append(",");
            }
            sql.setLength(sql.length() - 1);
        }
        if (top > 0) {
            sql.append(" fetch first ").append(top).append(" rows only");
        }
        return DB.queryDataSet(algoKey, DBRoute.workflow, sql.toString(), params.toArray());
    }

    /** Loads the objects of an entity; fields null means all of them. */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (fields == null) {
            fields = String.join(",", type.getAllFields().keySet());
        }
        List<DynamicObject> objects = new ArrayList<>();
        for (Row row : create().queryDataSet(entity, entity, fields, filters, orderBy, top)) {
            DynamicObject object = new DynamicObject(type);
            row.forEach(object::set);
            objects.add(object);
        }
        return objects.toArray(new DynamicObject[0]);
    }

    /** Updates the row with the object's id, or inserts it; an object without id gets a new one. */
    public static void save(DynamicObject object) {
        String table = table(object.getDataEntityType().getName());
        Object id = object.get("id");
        boolean exists = false;
        if (id == null || Long.valueOf(0L).equals(id)) {
            object.set("id", DBServiceHelper.genGlobalLongId());
        } else {
            exists = !DB.queryDataSet("save", DBRoute.workflow, "select fid from " + table + " where fid = ?", id).isEmpty();
        }
        List<Object> params = new ArrayList<>();
        StringBuilder columns = new StringBuilder();
        for (Map.Entry<String, Object> entry : object.getValues().entrySet()) {
            columns.append(columns.length() > 0 ? "," : "").append(column(entry.getKey())).append(exists ? " = ?" : "");
            params.add(entry.getValue());
        }
        if (exists) {
            params.add(id);
            DB.execute(DBRoute.workflow, "update " + table + " set " + columns + " where fid = ?", params.toArray());
        } else {
            String marks = columns.toString().replaceAll("[^,]+", "?");
            DB.execute(DBRoute.workflow, "insert into " + table + " (" + columns + ") values (" + marks + ")", params.toArray());
        }
    }

    public static int delete(String entity, QFilter[] filters) {
        List<Object> params = new ArrayList<>();
        return DB.execute(DBRoute.workflow, "delete from " + table(entity) + where(filters, params), params.toArray());
    }

    public static String table(String entity) {
        if ("wf_msg_message".equals(entity)) {
            return "t_wf_message";
        }
        return "wf_archivelog".equals(entity) ? "t_msg_archivelog" : "t_" + entity;
    }

    public static String column(String field) {
        return "f" + field.trim().toLowerCase();
    }

    private static String where(QFilter[] filters, List<Object> params) {
        StringBuilder sql = new StringBuilder();
        for (int i = 0; filters != null && i < filters.length; i++) {
            sql.append(i == 0 ? " where " : " and ").append(filters[i].toSql(params));
        }
        return sql.toString();
    }
}

/* Stand-in for the platform's entity metadata: the fields are read from the table's columns. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;

public class MainEntityType {

    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (Row row : DB.queryDataSet("fields", DBRoute.workflow, "select column_name from information_schema.columns "
            + "where table_name = ? order by ordinal_position", ORM.table(name).toUpperCase())) {
            String column = row.getString("column_name").toLowerCase();
            fields.put(column.substring(1), new IDataEntityProperty(column.substring(1), column));
        }
        return fields;
    }
}

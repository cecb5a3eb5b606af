/* Stand-in for the platform's query helper, over the stand-in ORM. */
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy,
        int top) {
        return ORM.create().queryDataSet(algoKey, entity, fields, filters, orderBy, top);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection objects = new DynamicObjectCollection();
        objects.addAll(Arrays.asList(ORM.load(entity, fields, filters, null, -1)));
        return objects;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObject[] objects = ORM.load(entity, fields, filters, null, 1);
        return objects.length == 0 ? null : objects[0];
    }
}

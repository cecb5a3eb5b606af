/* Stand-in for the platform's data load helper, over the stand-in ORM. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return ORM.load(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject[] objects = ORM.load(entity, null, new QFilter[] {new QFilter("id", "=", pk)}, null, 1);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] objects = ORM.load(entity, fields, filters, null, 1);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}

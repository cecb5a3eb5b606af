/*
 * Stand-in for the workflow engine's persistent entity. The stand-in's engine entities keep their
 * values in a DynamicObject, so each is made from one: (CommentEntity) () -> object.
 */
package kd.bos.workflow.engine.impl.persistence.entity;

import kd.bos.dataentity.entity.DynamicObject;

public interface Entity {

    DynamicObject getDynamicObject();

    default Long getId() {
        return (Long) getDynamicObject().get("id");
    }
}

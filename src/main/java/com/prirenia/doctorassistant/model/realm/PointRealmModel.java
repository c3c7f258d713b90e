/*
 * Realm-stored float x and y pair, copied from an annotation Point and exposed only through
 * getters.
 */
package com.prirenia.doctorassistant.model.realm;

import com.prirenia.doctorassistant.annotation.model.Point;

import io.realm.RealmObject;

public class PointRealmModel extends RealmObject {

    private float x;
    private float y;

    public PointRealmModel() {
    }

    /**
     * Dereferences point, so a null argument throws NullPointerException.
     */
    public PointRealmModel(Point point) {
        this.x = point.getX();
        this.y = point.getY();
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}

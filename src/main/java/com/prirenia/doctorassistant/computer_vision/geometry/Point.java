/*
 * Stores an integer point as a Realm object, routing field reads and writes through the realmGet$
 * and realmSet$ accessors so that a Realm proxy subclass can supply its own storage.
 */
package com.prirenia.doctorassistant.computer_vision.geometry;

import io.realm.PointRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

import org.json.JSONArray;
import org.json.JSONException;

public class Point extends RealmObject implements PointRealmProxyInterface {
    int x, y;

    public Point() {
        // When the instance is a Realm proxy, its object context is injected before any setter
        // runs.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // A point built with no arguments reads as (-1,-1).
        realmSet$x(-1);
        realmSet$y(-1);
    }

    public Point(int x, int y) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$x(x);
        realmSet$y(y);
    }

    public Point(Point another) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$x(another.realmGet$x());
        realmSet$y(another.realmGet$y());
    }

    public int getX() {
        return realmGet$x();
    }
    public int getY() {
        return realmGet$y();
    }

    public Point(JSONArray values) throws JSONException {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Coordinates are rounded to the nearest integer, so [3.6, 2.4] becomes (4,2). A missing
        // or non-numeric entry makes getDouble throw JSONException.
        realmSet$x((int) Math.round(values.getDouble(0)));
        realmSet$y((int) Math.round(values.getDouble(1)));
    }

    @Override
    public int realmGet$x() {
        return x;
    }

    @Override
    public int realmGet$y() {
        return y;
    }

    @Override
    public void realmSet$x(int x) {
        this.x = x;
    }

    @Override
    public void realmSet$y(int y) {
        this.y = y;
    }
}

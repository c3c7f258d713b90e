/*
 * Persists a Drawing's points in Realm by copying each Point into a PointRealmModel. The copy
 * keeps the order of the points.
 */
package com.prirenia.doctorassistant.model.realm;

import com.prirenia.doctorassistant.annotation.model.Drawing;
import com.prirenia.doctorassistant.annotation.model.Point;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.List;

public class DrawingRealmModel extends RealmObject {

    private RealmList<PointRealmModel> points;

    public DrawingRealmModel() {
        points = new RealmList<>();
    }

    public DrawingRealmModel(Drawing drawing) {
        points = new RealmList<>();
        for (Point p : drawing.getPoints()) {
            points.add(new PointRealmModel(p));
        }
    }

    /**
     * Rebuilds new Point objects from the stored x and y values in stored order. Changing them
     * leaves the persisted points untouched.
     */
    public List<Point> getPoints() {
        List<Point> list = new ArrayList<Point>();
        for (PointRealmModel pointRealmModel : points) {
            list.add(new Point(pointRealmModel.getX(), pointRealmModel.getY()));
        }
        return list;
    }
}

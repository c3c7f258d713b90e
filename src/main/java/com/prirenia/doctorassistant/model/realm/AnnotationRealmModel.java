/*
 * Persists an Annotation in Realm by copying its label, color scheme and drawings into storable
 * fields. Each Drawing becomes a DrawingRealmModel, and getDrawings rebuilds plain Drawing objects
 * from those stored points on every call.
 */
package com.prirenia.doctorassistant.model.realm;

import com.prirenia.doctorassistant.annotation.model.Annotation;
import com.prirenia.doctorassistant.annotation.model.ColorScheme;
import com.prirenia.doctorassistant.annotation.model.Drawing;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.List;

public class AnnotationRealmModel extends RealmObject{

    private String label;

    private RealmList<DrawingRealmModel> drawings;

    private ColorScheme colorScheme;

    /**
     * Realm needs a public no-argument constructor; drawings starts empty so getDrawings can
     * iterate without a null check.
     */
    public AnnotationRealmModel() {
        drawings = new RealmList<>();
    }

    public AnnotationRealmModel(Annotation annotation) {
        drawings = new RealmList<>();
        label = annotation.getLabel();
        initDeawings(annotation.getDrawings());
        colorScheme = annotation.getColorScheme();
    }

    private void initDeawings(List<Drawing> drawings) {
        for (Drawing drawing : drawings) {
            this.drawings.add(new DrawingRealmModel(drawing));
        }
    }

    public String getLabel() {
        return label;
    }

    /**
     * Builds a fresh list each call, so editing the result never changes the stored drawings.
     */
    public List<Drawing> getDrawings() {
        List<Drawing> list = new ArrayList<>();
        for (DrawingRealmModel drawingRealmModel : drawings) {
            list.add(new Drawing(drawingRealmModel.getPoints()));
        }
        return list;
    }

    public ColorScheme getColorScheme() {
        return colorScheme;
    }
}

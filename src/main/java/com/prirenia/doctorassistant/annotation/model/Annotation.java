package com.prirenia.doctorassistant.annotation.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One annotation drawn on a check-in photo: a label, the strokes drawn and the colours they are
 * shown in. The server format (AnnotationHelper.convertAnnotationsToStringForServer) writes only
 * the @Expose fields, {"label": "..", "points": [[[x, y], ..], ..]}, which is also the shape the
 * check-in changes send back. The colour scheme stays on the device; a downloaded annotation gets
 * one by its position in the list.
 */
public class Annotation implements Parcelable {

    public static final Parcelable.Creator<Annotation> CREATOR = new Parcelable.Creator<Annotation>() {
        @Override
        public Annotation createFromParcel(Parcel source) {
            return new Annotation(source);
        }

        @Override
        public Annotation[] newArray(int size) {
            return new Annotation[size];
        }
    };

    @Expose
    private String label = "";

    @Expose
    @SerializedName("points")
    private List<Drawing> drawings = new ArrayList<>();

    private ColorScheme colorScheme;

    public Annotation() {
    }

    /**
     * Reads what writeToParcel wrote: the label, the colour scheme, then for each drawing its point
     * count followed by x, y pairs.
     */
    protected Annotation(Parcel in) {
        this.label = in.readString();
        this.colorScheme = in.readParcelable(ColorScheme.class.getClassLoader());
        int drawingCount = in.readInt();
        this.drawings = new ArrayList<>(drawingCount);
        for (int i = 0; i < drawingCount; i++) {
            int pointCount = in.readInt();
            List<Point> points = new ArrayList<>(pointCount);
            for (int j = 0; j < pointCount; j++) {
                float x = in.readFloat();
                float y = in.readFloat();
                points.add(new Point(x, y));
            }
            this.drawings.add(new Drawing(points));
        }
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<Drawing> getDrawings() {
        return drawings;
    }

    public void setDrawings(List<Drawing> drawings) {
        this.drawings = drawings;
    }

    public ColorScheme getColorScheme() {
        return colorScheme;
    }

    public void setColorScheme(ColorScheme colorScheme) {
        this.colorScheme = colorScheme;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.label);
        dest.writeParcelable(this.colorScheme, flags);
        // A null drawing list is written as empty.
        int drawingCount = this.drawings == null ? 0 : this.drawings.size();
        dest.writeInt(drawingCount);
        for (int i = 0; i < drawingCount; i++) {
            List<Point> points = this.drawings.get(i).getPoints();
            int pointCount = points == null ? 0 : points.size();
            dest.writeInt(pointCount);
            for (int j = 0; j < pointCount; j++) {
                dest.writeFloat(points.get(j).getX());
                dest.writeFloat(points.get(j).getY());
            }
        }
    }
}

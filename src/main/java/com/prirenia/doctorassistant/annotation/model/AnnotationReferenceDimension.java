package com.prirenia.doctorassistant.annotation.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Pixel width and height of the photo the annotations were drawn against. Annotation points are
 * rescaled from this size onto whatever bitmap they are drawn on. Stored with Gson as
 * {"width": .., "height": ..}, the same names the server uses in annotation_reference_dimensions.
 */
public class AnnotationReferenceDimension implements Parcelable {

    public static final Parcelable.Creator<AnnotationReferenceDimension> CREATOR = new Parcelable.Creator<AnnotationReferenceDimension>() {
        @Override
        public AnnotationReferenceDimension createFromParcel(Parcel source) {
            return new AnnotationReferenceDimension(source);
        }

        @Override
        public AnnotationReferenceDimension[] newArray(int size) {
            return new AnnotationReferenceDimension[size];
        }
    };

    private int width;
    private int height;

    public AnnotationReferenceDimension() {
    }

    protected AnnotationReferenceDimension(Parcel in) {
        // Same order as writeToParcel: width, then height.
        this.width = in.readInt();
        this.height = in.readInt();
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.width);
        dest.writeInt(this.height);
    }
}

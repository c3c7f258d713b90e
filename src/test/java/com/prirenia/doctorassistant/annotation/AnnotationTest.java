/*
 * Checks that an annotation keeps its label and drawn points through two routes: the JSON for the
 * server, which AnnotationHelper.convertToList reads back, and an Android Parcel. necrosis()
 * builds one fixed sample with a single two-point drawing and a colour scheme, and both tests use
 * it.
 */
package com.prirenia.doctorassistant.annotation;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.gson.JsonParser;
import com.prirenia.doctorassistant.annotation.model.Annotation;
import com.prirenia.doctorassistant.annotation.model.ColorScheme;
import com.prirenia.doctorassistant.annotation.model.Drawing;
import com.prirenia.doctorassistant.annotation.model.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AnnotationTest {
    private static Annotation necrosis() {
        Annotation annotation = new Annotation();
        annotation.setLabel("Necrosis");
        annotation.setDrawings(Collections.singletonList(
                new Drawing(Arrays.asList(new Point(10, 20), new Point(30.5f, 40)))));
        annotation.setColorScheme(new ColorScheme(0xff00c6ff, 0xbf000000));
        return annotation;
    }

    @Test
    public void serverFormatHasLabelAndPointPairsOnlyAndReadsBack() {
        String json = AnnotationHelper.convertAnnotationsToStringForServer(Collections.singletonList(necrosis()));

        // Both sides are parsed before comparing, so key order and spacing do not matter. The
        // colour scheme is absent, and each drawing becomes a list of [x, y] pairs, so 10 and 20
        // come out as 10.0 and 20.0.
        assertEquals(new JsonParser().parse("[{\"label\":\"Necrosis\",\"points\":[[[10.0,20.0],[30.5,40.0]]]}]"),
                new JsonParser().parse(json));
        List<Annotation> back = AnnotationHelper.convertToList(json);
        assertEquals("Necrosis", back.get(0).getLabel());
        // A delta of 0 means the fractional coordinate must come back exactly.
        assertEquals(30.5f, back.get(0).getDrawings().get(0).getPoints().get(1).getX(), 0);
    }

    @Test
    public void survivesAParcelAsTheAnnotationScreenResult() {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(necrosis(), 0);
        // Rewinds to the start, because writing leaves the position after the data and a read from
        // there would find nothing.
        parcel.setDataPosition(0);
        Annotation back = parcel.readParcelable(Annotation.class.getClassLoader());
        parcel.recycle();

        assertEquals("Necrosis", back.getLabel());
        // The background colour, which the server JSON leaves out, must survive the parcel.
        assertEquals(0xbf000000, back.getColorScheme().getBackgroundColor());
        List<Point> points = back.getDrawings().get(0).getPoints();
        assertEquals(2, points.size());
        assertEquals(40f, points.get(1).getY(), 0);
    }
}

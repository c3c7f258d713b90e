/*
 * Draws stored annotations, each a set of freehand polylines with an optional text label, onto a
 * bitmap, and converts annotation data to and from JSON with Gson. addAnnotationsToBitmap makes a
 * writable bitmap and derives one scale factor. It passes that factor through
 * drawPathAndLabelOnBitmap to drawPath and drawLabel, which multiply coordinates, stroke width and
 * text size by it. Labels are anchored at the annotation's first point and are moved or shortened
 * to stay on the canvas. Colors come from a fixed cycle of six schemes, and JSON is written in a
 * server form limited to @Expose fields or in a plain reflection-based form.
 */
package com.prirenia.doctorassistant.annotation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.activities.HomeActivity;
import com.prirenia.doctorassistant.annotation.model.Annotation;
import com.prirenia.doctorassistant.annotation.model.AnnotationReferenceDimension;
import com.prirenia.doctorassistant.annotation.model.ColorScheme;
import com.prirenia.doctorassistant.annotation.model.Drawing;
import com.prirenia.doctorassistant.annotation.model.Point;
import com.prirenia.doctorassistant.annotation.serialize.DrawingDeserializer;
import com.prirenia.doctorassistant.annotation.serialize.DrawingSerializer;
import com.prirenia.doctorassistant.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AnnotationHelper {

    /**
     * Reads the static HomeActivity.bitMapPhoto, which must be set before this call, and resizes
     * it by the scale Utils.getImageScale gives for that photo against the current screen size.
     */
    public static Bitmap getBitmapPhotoWithoutAnnotations(Activity activity) {
        Bitmap bitMapPhoto = HomeActivity.bitMapPhoto;
        double annotationsScale = getAnnotationsScale(activity, bitMapPhoto);

        return Bitmap.createScaledBitmap(bitMapPhoto,
                (int) (bitMapPhoto.getWidth() * annotationsScale),
                (int) (bitMapPhoto.getHeight() * annotationsScale), true);
    }

    private static double getAnnotationsScale(Activity activity, Bitmap bitmap) {
        int[] displaySize = Utils.getScreenDimensions(activity);
        HashMap<String, Object> imageScale = Utils.getImageScale(bitmap.getWidth(), bitmap.getHeight(),
                displaySize[0], displaySize[1]);
        return (Double) imageScale.get("scale");
    }

    public static Bitmap addAnnotationsToBitmap(Context context, Bitmap source, int surfaceWidth, int surfaceHeight,
                                                List<Annotation> annotations) {
        // A mutable source is drawn on in place and returned as the same object; an immutable one
        // is first copied into a writable ARGB_8888 bitmap.
        Bitmap mutableOutputImage = source;
        if (!source.isMutable()) {
            mutableOutputImage = Bitmap.createBitmap(source).copy(Bitmap.Config.ARGB_8888, true);
        }

        // The scale comes from comparing the surface size with the source size; every point
        // coordinate is later multiplied by it.
        HashMap<String, Object> imageScale = Utils.getImageScale(surfaceWidth, surfaceHeight, source.getWidth(), source.getHeight());
        float scale = ((Double) imageScale.get("scale")).floatValue();
        drawPathAndLabelOnBitmap(context, mutableOutputImage, scale, annotations);
        return mutableOutputImage;
    }

    private static void drawPathAndLabelOnBitmap(Context context, Bitmap outputBitmap, float scale,
                                                 List<Annotation> annotations) {
        Canvas canvas = new Canvas(outputBitmap);
        Paint paint = getPaintForPaths(context, scale);

        // One Path object is reused for every drawing to avoid allocating a new one per stroke.
        Path path = new Path();

        for (Annotation annotation : annotations) {
            for (int drawingIndex = 0; drawingIndex < annotation.getDrawings().size(); drawingIndex++) {
                Drawing drawing = annotation.getDrawings().get(drawingIndex);
                paint.setColor(annotation.getColorScheme().getDrawingColor());
                drawPath(drawing.getPoints(), path, canvas, paint, scale);
                // Without the reset, each drawPath call would redraw all earlier strokes of the
                // loop in the current color.
                path.reset();
            }

            // The label is drawn after all of this annotation's strokes, so its box covers the
            // lines beneath it.
            if (!annotation.getLabel().isEmpty()) {
                Point firstPointOfAnnotationPaths = getFirstPointOfAnnotationPaths(annotation);
                // Scaling acts on the copy made by getFirstPointOfAnnotationPaths, so the
                // annotation's stored point is not changed.
                firstPointOfAnnotationPaths.scale(scale, 0, 0);
                drawLabel(context, firstPointOfAnnotationPaths, canvas, annotation, scale);
            }
        }
    }

    /**
     * Returns half the difference between the bitmap width and the display width: a 1440-pixel
     * bitmap on a 1080-pixel display gives 180. The division is done on ints before widening, so a
     * 181-pixel difference gives 90.
     */
    private static float getScaleTypeOffset(Context context, Bitmap source) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        android.graphics.Point displaySize = new android.graphics.Point();
        display.getSize(displaySize);
        return (source.getWidth() - displaySize.x) / 2;
    }

    private static Paint getPaintForPaths(Context context, float scale) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // The base stroke width from dimens is multiplied by the scale, so a 6-pixel width at
        // scale 2 draws 12 pixels wide.
        paint.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.annotation_drawing_width) * scale);
        return paint;
    }

    private static void drawPath(List<Point> points, Path path, Canvas canvas,
                                 Paint paint, float scale) {

        // The first point starts the path and each later point adds a straight segment; an empty
        // list leaves an empty path.
        for (int i = 0; i < points.size(); i++) {
            if (i == 0) {
                path.moveTo(points.get(i).getX() * scale, points.get(i).getY() * scale);
            } else {
                path.lineTo(points.get(i).getX() * scale, points.get(i).getY() * scale);
            }
        }

        canvas.drawPath(path, paint);
    }

    private static void drawLabel(Context context, Point p, Canvas canvas, Annotation annotation, float scale) {
        // The context must be an Activity because it is cast for the screen-size lookup.
        int[] displaySize = Utils.getScreenDimensions((Activity) context);
        HashMap<String, Object> imageScale = Utils.getImageScale(displaySize[0], displaySize[1],
                canvas.getWidth(), canvas.getHeight());
        // offsetX is used as a horizontal margin on each side of the canvas that the label box
        // must stay inside.
        float offsetX = ((Double) imageScale.get("offsetX")).floatValue();

        float textSize = context.getResources().getDimensionPixelSize(R.dimen.annotation_label_text_size) * scale;
        // Padding is 20 pixels horizontally and 5 vertically and is not scaled.
        Point padding = new Point(20, 5);

        Paint.FontMetrics fm = new Paint.FontMetrics();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(annotation.getColorScheme().getDrawingColor());

        paint.setTextSize(textSize);
        paint.getFontMetrics(fm);

        // The background color is set first because the rectangle is drawn before the text, which
        // switches back to the drawing color.
        paint.setColor(annotation.getColorScheme().getBackgroundColor());


        String label = annotation.getLabel();
        float labelWidth = paint.measureText(label);
        // By default the label sits to the right of the anchor. For an anchor at x 100 with an
        // 80-pixel label, the box spans 80 to 200 and the text starts at 100.
        float labelInitialEndX = (p.getX() + labelWidth + padding.getX());
        float labelInitialStartX = (p.getX() - padding.getX());

        // The box height follows the font's top and bottom metrics plus vertical padding; the
        // baseline is half the text size below the anchor.
        float labelStartY = p.getY() + fm.top + textSize / 2 - padding.getY();
        float labelEndY = p.getY() + fm.bottom  + textSize / 2 + padding.getY();

        float labelFinalStartX = labelInitialStartX;
        float finalTextOriginX = p.getX();
        float labelFinalEndX = labelInitialEndX;
        float finaltextOriginY = p.getY() + textSize / 2;

        // The left test uses the label width without padding. The right test uses the padded end.
        boolean rightSideEndFits = labelInitialEndX < (canvas.getWidth() - offsetX);
        boolean leftSideStartFits = (p.getX() - labelWidth) > offsetX;

        // Label does not fit to the right: place it on the left side or truncate it
        if (!rightSideEndFits) {
            float leftSpaceGap = p.getX() - offsetX;
            float rightSpaceGap = (canvas.getWidth() - offsetX) - p.getX();

            // Example: on a 1000-pixel canvas with offsetX 0 and the anchor at 950, a 120-pixel
            // label would end at 1090. Since 950 - 120 = 830 > 0, the label flips left, giving a
            // box from 810 to 970 with text starting at 830.
            if (leftSideStartFits || leftSpaceGap > rightSpaceGap) {
                labelFinalStartX = p.getX() - labelWidth - padding.getX();
                labelFinalEndX = p.getX() + padding.getX();
                finalTextOriginX = p.getX() - labelWidth;

                // Characters are removed from the end until the box starts inside the left margin.
                // The loop stops once removeLastChar can no longer shorten the string.
                while (labelFinalStartX < offsetX) {
                    String finalString = removeLastChar(label);
                    if (finalString.equals(label)) {
                        break;
                    }
                    float nextWidth = paint.measureText(finalString);
                    labelFinalStartX = p.getX() - nextWidth - padding.getX();
                    finalTextOriginX = p.getX() - nextWidth;
                    label = finalString;
                }
            } else {

                // When the left side has less room, the label stays on the right and is cut from
                // the end until its padded box ends inside the right margin.
                while (labelFinalEndX > (canvas.getWidth() - offsetX)) {
                    String finalString = removeLastChar(label);
                    if (finalString.equals(label)) {
                        break;
                    }
                    float nextWidth = paint.measureText(finalString);
                    labelFinalEndX = p.getX() + nextWidth + padding.getX();
                    label = finalString;
                }

            }
        }

        // A box running past the bottom edge is shifted up by the overflow, together with its
        // baseline.
        if (canvas.getHeight() < labelEndY) {
            float deltaVariation = labelEndY - canvas.getHeight();
            labelStartY -= deltaVariation;
            labelEndY -= deltaVariation;
            finaltextOriginY -= deltaVariation;
        }

        // This check runs last, so when the box is taller than the canvas the top edge is kept
        // on-canvas.
        if (labelStartY < 0) {
            float deltaVariation = 0 - labelStartY;
            labelStartY += deltaVariation;
            labelEndY += deltaVariation;
            finaltextOriginY += deltaVariation;
        }


        canvas.drawRect(labelFinalStartX, labelStartY, labelFinalEndX, labelEndY, paint);

        paint.setColor(annotation.getColorScheme().getDrawingColor());
        canvas.drawText(label, finalTextOriginX, finaltextOriginY, paint);
    }

    private static String removeLastChar(String s) {
        // Null or empty input is returned unchanged, which both truncation loops use as their
        // signal to stop.
        return (s == null || s.length() == 0)
                ? s
                : (s.substring(0, s.length() - 1));
    }

    private static Point getFirstPointOfAnnotationPaths(Annotation annotation) {
        List<Point> allAnnotationPoints = getAllAnnotationPoints(annotation);
        // Returns a new Point so callers can scale it freely; an annotation with no points at all
        // makes get(0) throw.
        return new Point(allAnnotationPoints.get(0).getX(), allAnnotationPoints.get(0).getY());
    }

    private static List<Point> getAllAnnotationPoints(Annotation annotation) {
        List<Point> allAnnotationPoints = new ArrayList<>();
        for (Drawing drawing : annotation.getDrawings()) {
            allAnnotationPoints.addAll(drawing.getPoints());
        }
        return allAnnotationPoints;
    }


    private static List<ColorScheme> getColorSchemes() {
        // Builds six schemes on each call. The first three pair a stroke color with a black
        // background at 75% opacity, and the last three with a white one.
        List<ColorScheme> colorSchemes = new ArrayList<>(6);
        colorSchemes.add(new ColorScheme(Color.parseColor("#00c6ff"), rgbaPercentToColor(0.0f, 0.0f, 0.0f, 0.75f)));
        colorSchemes.add(new ColorScheme(Color.parseColor("#00ff1e"), rgbaPercentToColor(0.0f, 0.0f, 0.0f, 0.75f)));
        colorSchemes.add(new ColorScheme(Color.parseColor("#d800ff"), rgbaPercentToColor(0.0f, 0.0f, 0.0f, 0.75f)));
        colorSchemes.add(new ColorScheme(Color.parseColor("#4141ff"), rgbaPercentToColor(1.0f, 1.0f, 1.0f, 0.75f)));
        colorSchemes.add(new ColorScheme(Color.parseColor("#03a115"), rgbaPercentToColor(1.0f, 1.0f, 1.0f, 0.75f)));
        colorSchemes.add(new ColorScheme(Color.parseColor("#8005ad"), rgbaPercentToColor(1.0f, 1.0f, 1.0f, 0.75f)));
        return colorSchemes;
    }

    private static int rgbaPercentToColor(float red, float green, float blue, float alpha) {
        // Each fraction from 0 to 1 is multiplied by 255 and truncated, so an alpha of 0.75
        // becomes 191.
        return Color.argb((int) (255 * alpha), (int) (255 * red), (int) (255 * green), (int) (255 * blue));
    }

    public static ColorScheme getColorSchemeForIndex(int index) {
        List<ColorScheme> colorSchemes = getColorSchemes();
        // The index wraps around the six schemes, so index 7 picks the second one; a negative
        // index gives a negative remainder and get throws.
        return colorSchemes.get(index % colorSchemes.size());
    }

    public static String convertAnnotationsToStringForServer(List<Annotation> annotations) {
        // The server form writes only fields marked @Expose and writes each Drawing through
        // DrawingSerializer.
        Gson gson = new GsonBuilder()
                .setPrettyPrinting()
                .registerTypeAdapter(Drawing.class, new DrawingSerializer())
                .excludeFieldsWithoutExposeAnnotation()
                .create();

        return gson.toJson(annotations);
    }

    public static List<Annotation> convertToList(String jsonString) {
        Type listType = new TypeToken<ArrayList<Annotation>>() {
        }.getType();

        // Reading registers DrawingDeserializer and has no @Expose filter, so every field present
        // in the JSON is filled.
        Gson gson = new GsonBuilder()
                .setPrettyPrinting()
                .registerTypeAdapter(Drawing.class, new DrawingDeserializer())
                .create();

        return gson.fromJson(jsonString, listType);
    }

    public static String convertColorSchemeToString(ColorScheme colorScheme) {
        Gson gson = new Gson();
        return gson.toJson(colorScheme);
    }

    public static ColorScheme convertStringToColorScheme(String colorSchemeString) {
        Gson gson = new Gson();
        return gson.fromJson(colorSchemeString, ColorScheme.class);
    }

    public static String convertPointsToString(List<Drawing> points) {
        Gson gson = new GsonBuilder()
                .setPrettyPrinting()
                .registerTypeAdapter(Drawing.class, new DrawingSerializer())
                .create();
        return gson.toJson(points);
    }

    public static List<Drawing> convertStringToPoints(String jsonString) {
        Type listType = new TypeToken<ArrayList<Drawing>>() {
        }.getType();

        Gson gson = new GsonBuilder()
                .setPrettyPrinting()
                .registerTypeAdapter(Drawing.class, new DrawingDeserializer())
                .create();

        return gson.fromJson(jsonString, listType);
    }

    public static String convertAnnotationsToString(List<Annotation> points) {
        // Plain Gson writes a Drawing by default reflection; read such strings back with
        // convertStringToAnnotations, which uses the same plain Gson, rather than with
        // convertToList.
        Gson gson = new Gson();
        return gson.toJson(points);
    }

    public static List<Annotation> convertStringToAnnotations(String jsonString) {
        Type listType = new TypeToken<ArrayList<Annotation>>() {
        }.getType();
        Gson gson = new Gson();
        return gson.fromJson(jsonString, listType);
    }

    public static String convertAnnotationDimensionToString(AnnotationReferenceDimension dimension) {
        Gson gson = new Gson();
        return gson.toJson(dimension);
    }

    public static AnnotationReferenceDimension convertStringToAnnotationDimension(String jsonString) {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, new TypeToken<AnnotationReferenceDimension>() {
        }.getType());
    }
}

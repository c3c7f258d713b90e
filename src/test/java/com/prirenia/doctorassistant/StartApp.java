/*
 * Runs the Host class through JUnitCore from a plain main method, so that the Robolectric runner
 * builds the app environment, and turns the result into the process exit code. Host starts the
 * launcher activity and lets the main looper run its pending work. It then draws the decor view
 * into a bitmap and writes the visible view tree as indented text.
 */
package com.prirenia.doctorassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import com.prirenia.doctorassistant.testing.TestServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way its host does, under Robolectric: the Application named in the manifest
 * (created by Robolectric before the run), then the activity the launch intent names, with the
 * server stand-in (stubs/server) running on 127.0.0.1:443 for the app to talk to. Leaves
 * target/start/first-screen.png and target/start/first-screen.txt (the view tree). Not a test of
 * the suite: run it with `mvn -B test-compile exec:exec@start`.
 */
public class StartApp {

    /**
     * Prints each failure's stack trace, then exits with 1 if the run failed and 0 if it passed;
     * System.exit ends the JVM even if threads started during the run are still alive.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode makes Canvas drawing produce real pixels, so the saved PNG shows the
     * rendered screen.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        @Test
        public void start() throws Exception {
            // Started before the activity is built, so it is already up while the activity is
            // created.
            TestServer.start();
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // asSubclass throws ClassCastException if the manifest's launcher class is not an
            // Activity.
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, resume and visible; idling the
            // main looper afterwards runs the messages it posted before the screen is captured.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            File out = new File("target/start");
            out.mkdirs();
            // The bitmap has the decor view's laid-out size; createBitmap throws if either side is
            // zero.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream(new File(out, "first-screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            try (FileWriter text = new FileWriter(new File(out, "first-screen.txt"))) {
                // The first line records the application class and the launched activity, such as
                // "App -> MainActivity".
                text.write(app.getClass().getName() + " -> " + launcher.getName() + "\n");
                dump(root, "", text);
            }
            System.out.println("Started " + app.getClass().getName() + ", first screen "
                    + launcher.getSimpleName() + ": " + out.getAbsolutePath());
        }

        /**
         * Writes one line per visible view, indented two spaces per level: the class name, the id
         * as a resource entry name (or as the raw number when it has none), a TextView's text or
         * else its hint, and then left,top and width x height relative to the parent. A view that
         * is not VISIBLE is skipped together with its whole subtree.
         */
        private static void dump(View view, String indent, FileWriter out) throws IOException {
            if (view.getVisibility() != View.VISIBLE) return;
            StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
            if (view.getId() != View.NO_ID) {
                try {
                    line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
                } catch (RuntimeException e) {
                    line.append(" #").append(view.getId());
                }
            }
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                if (textView.getText().length() > 0) line.append(" \"").append(textView.getText()).append('"');
                else if (textView.getHint() != null) line.append(" hint \"").append(textView.getHint()).append('"');
            }
            line.append(" [").append(view.getLeft()).append(',').append(view.getTop()).append(' ')
                    .append(view.getWidth()).append('x').append(view.getHeight()).append("]\n");
            out.write(line.toString());
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    dump(group.getChildAt(i), indent + "  ", out);
                }
            }
        }
    }
}

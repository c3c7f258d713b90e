/*
 * Tests Utils functions that rest on its static session state: file encryption under the signed-in
 * user's key, image-to-screen scaling, login and logout by token, and breadcrumbs carried into the
 * next process. signIn fills the static user and token directly. clearSession empties them after
 * every test so that one test's login cannot reach another.
 */
package com.prirenia.doctorassistant.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.prirenia.doctorassistant.activities.HomeActivity;
import com.prirenia.doctorassistant.model.Session;
import com.prirenia.doctorassistant.model.SessionUser;
import com.prirenia.doctorassistant.model.User;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * The array opens with the JPEG start-of-image marker FF D8 and ends with the end-of-image
     * marker FF D9. The bytes in between are filler, enough for the validity checks.
     */
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, 5, (byte) 0xFF, (byte) 0xD9};

    @After
    public void clearSession() {
        // Utils.currentUser and Utils.authToken are statics that outlive a test, so they are
        // cleared here.
        Utils.clearSessionInstanceVariables();
    }

    private static void signIn(String encryptionKey) throws Exception {
        // The session's encryption_key is the key encryptFile and decryptFile work under, so
        // calling signIn again with another key stands for another user.
        Session session = new Session(new JSONObject().put("encryption_key", encryptionKey).put("expires_in", 3600));
        Utils.currentUser = new User(new SessionUser(), session);
        Utils.authToken = "token-1";
    }

    @Test
    public void photoEncryptionRoundTripsUnderTheSessionKey() throws Exception {
        signIn("key-of-user-42");
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        Files.write(photo.toPath(), JPEG);
        assertTrue(Utils.jpegIsValid(photo));

        Utils.encryptFile(photo);
        // Once encrypted, the file no longer passes as a JPEG, yet decryptFile returns the
        // original bytes.
        assertFalse(Utils.jpegIsValid(photo));
        byte[] decrypted = Utils.decryptFile(photo);
        assertArrayEquals(JPEG, decrypted);
        assertTrue(Utils.jpegLastByesAreValid(decrypted));

        signIn("key-of-user-43");
        byte[] otherKey;
        // Under the wrong key, decryption may either throw or return other bytes. Both count as a
        // pass, since null never equals the JPEG.
        try {
            otherKey = Utils.decryptFile(photo);
        } catch (Exception e) {
            otherKey = null;
        }
        assertFalse(java.util.Arrays.equals(JPEG, otherKey));
    }

    @Test
    public void imageScaleFitsAndCentres() {
        // A 3024x4032 photo on a 1080x1920 screen: 0.357 fills the width, 240 px above and below.
        @SuppressWarnings("unchecked")
        HashMap<String, Double> fit = Utils.getImageScale(3024, 4032, 1080, 1920);
        assertEquals(1080.0 / 3024, fit.get("scale"), 1e-9);
        assertEquals(0.0, fit.get("offsetX"), 1e-9);
        // 4032 × 1080 / 3024 = 1440 px high on screen, and (1920 − 1440) / 2 = 240.
        assertEquals(240.0, fit.get("offsetY"), 1e-9);
    }

    @Test
    public void screenToImageUndoesImageToScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A 300 x 100 photo is placed in the static field before the two scale calls. Point (120,
        // 40) of it is then mapped to the screen and back.
        HomeActivity.bitMapPhoto = Bitmap.createBitmap(300, 100, Bitmap.Config.ALPHA_8);
        HashMap<String, Double> toScreen = Utils.getImageToScreenScale(activity);
        HashMap<String, Double> toImage = Utils.getScreenToImageScale(activity);
        double screenX = 120 * toScreen.get("scale") + toScreen.get("offsetX");
        double screenY = 40 * toScreen.get("scale") + toScreen.get("offsetY");
        // Each map is screen = image × scale + offset, so the screen-to-image map must invert it
        // to within 1e-6.
        assertEquals(120, screenX * toImage.get("scale") + toImage.get("offsetX"), 1e-6);
        assertEquals(40, screenY * toImage.get("scale") + toImage.get("offsetY"), 1e-6);
    }

    @Test
    public void logoutEndsTheTokensSession() throws Exception {
        signIn("k");
        HomeActivity.isLogin = true;
        // A session is recognised only for the token signIn set, here "token-1", and only while
        // HomeActivity.isLogin is true.
        assertTrue(Utils.isLogin("token-1"));
        assertFalse(Utils.isLogin("token-0"));

        Utils.setLogout("token-1");
        assertFalse(Utils.isLogin("token-1"));
        assertFalse(HomeActivity.isLogin);
        // Logging out the current token clears the login flag and the static session too.
        assertFalse(Utils.isSessionPopulated());
    }

    @Test
    public void breadcrumbsAreKeptForTheNextProcessUpToTheLimit() throws Exception {
        // 250 breadcrumbs are logged, 50 more than the 200 lines expected in breadcrumbs.log.
        for (int i = 0; i < 250; i++) {
            Utils.logBreadcrumb("step " + i);
        }
        Utils.restoreBreadcrumbs(RuntimeEnvironment.getApplication());
        List<String> lines = Files.readAllLines(
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "breadcrumbs.log").toPath());
        assertEquals(200, lines.size());
        // The last line holds breadcrumb 249, so the oldest ones are dropped. Only the end of the
        // line is compared, because something comes before the message.
        assertTrue(lines.get(199).endsWith(" step 249"));
    }
}

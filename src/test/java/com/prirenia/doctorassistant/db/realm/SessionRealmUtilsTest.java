/*
 * Checks that SessionRealmUtils stores the logged-in user and the token in Realm so both can be
 * read back after Realm is initialised again, and that a save which throws partway leaves no user
 * behind. Before each test, Realm is initialised against the plain Robolectric application.
 */
package com.prirenia.doctorassistant.db.realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.prirenia.doctorassistant.model.Session;
import com.prirenia.doctorassistant.model.SessionUser;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SessionRealmUtilsTest {

    private Context context;

    @Before
    public void startApp() {
        context = RuntimeEnvironment.getApplication();
        Realm.init(context);
    }

    @Test
    public void savedSessionIsFoundAfterRestart() throws Exception {
        SessionUser user = new SessionUser();
        // The JSON carries the fields createSession reads, including empty form arrays and a
        // preferences object with smart_trace set to true, which the test later reads back through
        // getUserPreferences.
        user.createSession(new JSONObject("{\"id\": 42, \"email\": \"ann@example.com\", \"patient_creation_form\": [],"
                + " \"case_creation_form\": [], \"case_close_form\": [], \"preferences\": {\"smart_trace\": true},"
                + " \"offline_session_restore\": true}"));
        // Token t1 is the value checked after Realm is initialised again.
        SessionRealmUtils.saveSession(user, new Session(new JSONObject("{\"auth_token\": \"t1\", \"expires_in\": 3600}")));

        Realm.init(context); // the app starts again and reads the stored file

        SessionUser stored = SessionRealmUtils.getSessionUser();
        assertEquals("ann@example.com", stored.getEmail());
        assertTrue(stored.getUserPreferences().isSmartTraceEnabled());
        assertEquals("t1", SessionRealmUtils.getSession().getAuthToken());
    }

    @Test
    public void failedSaveLeavesNoUser() {
        // without preferences, copying the user throws inside the transaction
        try {
            SessionRealmUtils.saveSession(new SessionUser(), new Session());
            fail();
        } catch (NullPointerException expected) {
        }
        // Reading back null shows that nothing from the failed save was kept.
        assertNull(SessionRealmUtils.getSessionUser());
    }
}

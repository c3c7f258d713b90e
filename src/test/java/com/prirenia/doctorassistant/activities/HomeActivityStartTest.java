/*
 * Checks the app's cold start: the package's launch intent names HomeActivity, and building that
 * activity through its lifecycle leaves the lifecycle handler and HomeActivity's static fields
 * pointing at it, with the login form's fields and buttons visible.
 */
package com.prirenia.doctorassistant.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.prirenia.doctorassistant.HealogramApplication;
import com.prirenia.doctorassistant.HealogramLifecycleHandler;
import com.prirenia.doctorassistant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityStartTest {
    @Test
    public void launchIntentOpensTheLoginScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // The test runs with the app's own Application class, so that class's onCreate has already
        // run.
        assertTrue(app instanceof HealogramApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());

        // setup() takes the activity through create, start and resume, as a real launch would.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();

        // Registered near the end of HealogramApplication.onCreate, so onCreate ran through.
        assertSame(home, HealogramLifecycleHandler.getCurrentActivity());
        assertSame(home, HomeActivity.homeActivity);
        assertEquals("HomeActivity", HomeActivity.currentActivity);
        for (int id : new int[]{R.id.et_email, R.id.et_password, R.id.btn_login, R.id.ib_forgot_password}) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
        assertEquals(home.getString(R.string.log_in), home.btnLogin.getText().toString());
    }
}

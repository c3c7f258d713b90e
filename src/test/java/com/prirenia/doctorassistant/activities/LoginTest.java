package com.prirenia.doctorassistant.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.prirenia.doctorassistant.testing.AppFlow;
import com.prirenia.doctorassistant.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void clinicianLogsInToThePatientList() {
        Activity next = AppFlow.logInAsClinician();
        assertTrue(next instanceof PatientListActivity);
        assertEquals(AppFlow.CLINICIAN_EMAIL, Utils.currentUser.getEmail());
    }
}

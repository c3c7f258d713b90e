/*
 * Checks ValidationUtils' password rules, where null means accepted and anything else is an error,
 * and its patient-entry check against a regex supplied at run time.
 */
package com.prirenia.doctorassistant.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidationUtilsTest {
    @Test
    public void passwordMustMatchItsConfirmationAndBeLongEnough() {
        assertNull(ValidationUtils.checkPassword("wound2024", "wound2024"));
        assertNotNull(ValidationUtils.checkPassword("wound2024", "wound2025"));
        // "short1" matches its confirmation, so only its six-character length is what gets it
        // rejected.
        assertNotNull(ValidationUtils.checkPassword("short1", "short1"));
    }

    @Test
    public void patientEntryMustMatchTheWholeRegex() {
        assertTrue(ValidationUtils.isValidForCreatePatient("MRN-001", "MRN-\\d{3}"));
        // One digit too many fails, so the regex must match the whole entry and not just a part of
        // it.
        assertFalse(ValidationUtils.isValidForCreatePatient("MRN-0012", "MRN-\\d{3}"));
        assertFalse(ValidationUtils.isValidForCreatePatient("", "MRN-\\d{3}"));
        // An empty or broken regex from the server does not block patient creation.
        assertTrue(ValidationUtils.isValidForCreatePatient("anything", ""));
        // An unclosed bracket makes the pattern fail to compile, and that still lets the entry
        // through.
        assertTrue(ValidationUtils.isValidForCreatePatient("anything", "[unclosed"));
    }
}

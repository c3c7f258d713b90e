/*
 * Checks that DateUtils.parseApiDate reads both layouts the server dates come in, one with a space
 * and a zone offset and one with a T and milliseconds, and that it turns the text "null" into
 * null.
 */
package com.prirenia.doctorassistant.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DateUtilsTest {
    @Test
    public void parsesBothServerDateLayouts() {
        Date spaced = DateUtils.parseApiDate("2019-03-01 10:20:30 +0200");
        Date withT = DateUtils.parseApiDate("2019-03-01T08:20:30.500+0000");
        // Both strings name 08:20:30 UTC on 1 March 2019, which is 1551428430 seconds after the
        // epoch. The +0200 form is shifted back two hours, and the second string adds 500 ms.
        assertEquals(1551428430000L, spaced.getTime());
        assertEquals(1551428430500L, withT.getTime());
        assertNull(DateUtils.parseApiDate("null"));
    }
}

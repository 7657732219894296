/*
 * Pins both directions to one UTC instant: seven fractional digits are cut to 685 ms, a missing Z
 * parses the same, and formatting writes three digits and Z.
 */
package net.telderix.jazure.util;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class ISO8601HelperTest {

    @Test
    public void parsesTheServiceSevenFractionalDigitsAsMillisecondsInUTC() {
        Date parsed = ISO8601Helper.parseISO8061("2009-07-21T17:52:54.6854391Z");
        assertEquals(1248198774685L, parsed.getTime());
        assertEquals(parsed, ISO8601Helper.parseISO8061("2009-07-21T17:52:54.6854391"));
    }

    @Test
    public void formatsInUTC() {
        assertEquals("2009-07-21T17:52:54.685Z", ISO8601Helper.formatISO8061(new Date(1248198774685L)));
    }
}

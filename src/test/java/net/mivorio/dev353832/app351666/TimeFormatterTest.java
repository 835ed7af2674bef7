/*
 * Checks that TimeFormatter.format turns milliseconds into m:ss, or h:mm:ss once there is a whole
 * hour.
 */
package net.mivorio.dev353832.app351666;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void formatsMinutesAndSecondsAndHoursWhenThereAreAny() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 59999 ms is cut down to 59 seconds, not rounded up to 1:00.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("12:05", TimeFormatter.format(725000));
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s, with the minutes padded to two digits.
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }
}

package com.pelvaro.cloudplatform.utils;

import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtils {

    /**
     * Shifts a date by the JVM time zone's offset. toGMT true: a local wall-clock time becomes the
     * same instant's GMT wall-clock time (as the cloud stores dates); false: the reverse.
     */
    public static Date convertTzToAndFromGMT(Date date, boolean toGMT) {
        if (date == null) {
            return null;
        }
        TimeZone timeZone = TimeZone.getDefault();
        long time = date.getTime();
        if (toGMT) {
            return new Date(time - timeZone.getOffset(time));
        }
        // the offset in force at the local result, so that a round trip gives back the date
        return new Date(time + timeZone.getOffset(time + timeZone.getOffset(time)));
    }
}

// Stand-in for the portal host's date utility (plain: the members the connector calls).
package com.vmops.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static Date minusOneDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.getTime();
    }

    /**
     * True when both dates fall on the same calendar day in the default time zone.
     */
    public static boolean isSameDay(Date first, Date second) {
        Calendar one = Calendar.getInstance();
        one.setTime(first);
        Calendar two = Calendar.getInstance();
        two.setTime(second);
        return one.get(Calendar.YEAR) == two.get(Calendar.YEAR)
                && one.get(Calendar.DAY_OF_YEAR) == two.get(Calendar.DAY_OF_YEAR);
    }
}

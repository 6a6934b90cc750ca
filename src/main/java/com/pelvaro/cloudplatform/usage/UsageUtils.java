/*
 * Copies result-set columns into UsageData attributes by reflection and checks whether the JVM
 * default time zone has a nonzero standard offset.
 */
package com.pelvaro.cloudplatform.usage;

import com.pelvaro.cpbm.platform.model.UsageData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.Calendar;

import org.apache.commons.lang.WordUtils;

public class UsageUtils {

    public static void fetchAttribute(UsageData usage, ResultSet rs, String property, String type) {
        // The type picks the ResultSet getter: "long" gives getLong and "string" gives getString.
        String methodName = "get" + WordUtils.capitalize(type.toLowerCase());

        // property like offering_id will be converted to offeringId
        String attrname = WordUtils.capitalizeFully(property, new char[] { '_' }).replaceAll("_", "");
        // capitalizeFully gives Offering_Id, the underscores are removed, and then the first
        // letter is lowered.
        attrname = WordUtils.uncapitalize(attrname);
        Method method;
        // If the getter is missing or throws, for example an SQLException for an unknown column
        // wrapped in InvocationTargetException, the attribute is left unset.
        try {
            method = rs.getClass().getMethod(methodName, String.class);
            // A null getString result becomes "null", and getLong on SQL NULL yields 0, so the
            // attribute holds "0".
            String attrval = String.valueOf(method.invoke(rs, property));
            usage.addAttribute(attrname, attrval);
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    /**
     * Returns true whenever the default zone's standard offset is nonzero. ZONE_OFFSET excludes
     * daylight saving, so a zone with standard offset zero returns false even in summer time.
     */
    public static boolean isUsageDateConversionRequired(){
        Calendar cal = Calendar.getInstance();
        if(cal.get(Calendar.ZONE_OFFSET)==0)
            return false;
        else
            return true;
        
    }
    
}

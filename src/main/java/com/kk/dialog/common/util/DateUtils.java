package com.kk.dialog.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * Re-formats a date string, e.g. ("2017-03-05 10:20:00", "yyyy-MM-dd HH:mm:ss", "MM月dd日")
     * gives "03月05日". A null or unparsable date is returned unchanged.
     */
    public static String parseDay(String date, String fromPattern, String toPattern) {
        if (date == null) {
            return null;
        }
        try {
            Date d = new SimpleDateFormat(fromPattern, Locale.CHINA).parse(date);
            return new SimpleDateFormat(toPattern, Locale.CHINA).format(d);
        } catch (ParseException e) {
            return date;
        }
    }
}

/*
 * Formats a "yyyy-MM-dd HH:mm:ss" timestamp as a short label relative to now: the time of day for
 * today, a "yesterday" string, a weekday name within the last week, or the date with slashes for
 * anything older. getWeek stores its Context in the static con before it calls getDayOfWeek, which
 * reads con for its resources, so getDayOfWeek only works after getWeek has run.
 */
package com.ixroria.xuexue.utils;

import android.content.Context;
import android.text.TextUtils;

import com.ixroria.xuexue.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeFormat {

    /**
     * Shared by getWeek and getDayOfWeek; it holds the Context from the latest getWeek call.
     */
    static Context con;

    public static String getWeek(Context context, String date) {
        String dateStr = "";
        // Null or empty input returns an empty string without any parsing.
        if (TextUtils.isEmpty(date)) {
            return dateStr;
        }
        con = context;
        SimpleDateFormat sp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar created_time = Calendar.getInstance();
        Calendar current_time = Calendar.getInstance();
        try {
            created_time.setTime(sp.parse(date));

            int current_year = current_time.get(Calendar.YEAR);
            int created_year = created_time.get(Calendar.YEAR);
            int current_month = current_time.get(Calendar.MONTH);
            int created_month = created_time.get(Calendar.MONTH);
            int current_day = current_time.get(Calendar.DAY_OF_YEAR);
            int created_day = created_time.get(Calendar.DAY_OF_YEAR);
            int day_of_week;
            // Moves the current date onto the created year's scale. With a created day of 365 in a
            // 365-day year and a current day of 1, current_day becomes 366, so the gap is 1.
            if (current_year == created_year + 1) {
                // the year before goes on into this one, so 31 December is the day before 1 January
                current_day += created_time.getActualMaximum(Calendar.DAY_OF_YEAR);
                current_month += 12;
                current_year = created_year;
            }
            // Within the same month, every gap goes on to the checks below. A date in an earlier
            // month qualifies only when it is under seven days back, so anything older gets the
            // plain date.
            if (current_year == created_year) {
                // days are counted through the year, so a day of the month or year before is yesterday too
                if (current_month == created_month || current_month > created_month && current_day - created_day < 7) {
                    if (current_day == created_day) {

                        int min = created_time.get(Calendar.MINUTE);
                        String minute = "";

                        if (min >= 10) {
                            minute = min + "";
                        } else {
                            // Pads single-digit minutes, so 9 hours and 5 minutes becomes "9:05";
                            // the hour itself is not padded.
                            minute = "0" + min;
                        }
                        dateStr = created_time.get(Calendar.HOUR_OF_DAY) + ":" + minute;
                    } else if (current_day - created_day == 1) {
                        dateStr = context.getResources().getString(R.string.yesterday);
                    } else if (current_day - created_day < 7) {
                        day_of_week = created_time.get(Calendar.DAY_OF_WEEK);
                        dateStr = getDayOfWeek(day_of_week);
                    } else {
                        // substring(0, 10) keeps the "yyyy-MM-dd" part of the input, which then
                        // becomes "yyyy/MM/dd".
                        dateStr = date.substring(0, 10).replaceAll("-", "/");
                    }
                } else {
                    dateStr = date.substring(0, 10).replaceAll("-", "/");
                }
            } else {
                dateStr = date.substring(0, 10).replaceAll("-", "/");
            }
        } catch (ParseException e) {
            // An unparsable timestamp logs its stack trace and returns the empty string.
            e.printStackTrace();
            return dateStr;
        }
        return dateStr;
    }

    /**
     * Maps a Calendar.DAY_OF_WEEK value to a localized weekday string read through con; a value
     * that matches no case gives an empty string.
     */
    private static String getDayOfWeek(int i) {
        String dayOfWeek = "";
        switch (i) {
            case Calendar.SUNDAY:
                dayOfWeek = con.getResources().getString(R.string.sunday);
                break;
            case Calendar.MONDAY:
                dayOfWeek = con.getResources().getString(R.string.monday);
                break;
            case Calendar.TUESDAY:
                dayOfWeek = con.getResources().getString(R.string.tuesday);
                break;
            case Calendar.WEDNESDAY:
                dayOfWeek = con.getResources().getString(R.string.wednesday);
                break;
            case Calendar.THURSDAY:
                dayOfWeek = con.getResources().getString(R.string.thursday);
                break;
            case Calendar.FRIDAY:
                dayOfWeek = con.getResources().getString(R.string.friday);
                break;
            case Calendar.SATURDAY:
                dayOfWeek = con.getResources().getString(R.string.saturday);
                break;
        }
        return dayOfWeek;
    }
}

/*
 * Turns a stored interest value into a label starting with "#": numbers 1–18 index interest1, 19
 * and up index interest2, and text that is not a number comes back unchanged.
 */
package com.ixroria.xuexue.utils;

import android.content.Context;

import com.ixroria.xuexue.R;

public class GetCategory {
    public static String getCategory(Context context, String position) {
        String category = "";
         int p;
        try {
            p = Integer.parseInt(position);
        } catch (NumberFormatException e) {
           return position;
        }
        String left[] = context.getResources().getStringArray(R.array.interest1);
        String right[] = context.getResources().getStringArray(R.array.interest2);
        if (p >= 1 && p <= 18) {
            category = left[p - 1];
        } else if (p >= 19) {
            category = right[p - 19];
        }
        // A number of zero or below leaves category empty, so the result is just "#"; "20" gives
        // "#" followed by interest2[1].
        position = "#" + category;
        return position;
    }

}

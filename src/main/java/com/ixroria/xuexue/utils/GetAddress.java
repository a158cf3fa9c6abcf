/*
 * Turns a numbered place choice into display text from three string arrays: 1–31 index china and
 * 32–78 index japan, each prefixed by its country name, while 79 and up index other_country with
 * no prefix.
 */
package com.ixroria.xuexue.utils;

import android.content.Context;

import com.ixroria.xuexue.R;

public class GetAddress {

    public static String getAddress(Context context, int position) {
        // Zero or negative positions match no branch and return this empty string; 33, for
        // example, gives country[1] plus a space plus japan[1].
        String live_place = "";
        if (position >= 1 && position <= 31) {
            live_place = context.getResources().getStringArray(R.array.country)[0]
                    + " " + context.getResources().getStringArray(R.array.china)[position - 1];
        } else if (position >= 32 && position <= 78) {
            live_place = context.getResources().getStringArray(R.array.country)[1]
                    + " " + context.getResources().getStringArray(R.array.japan)[position - 32];
        } else if (position >= 79) {
            live_place = context.getResources().getStringArray(R.array.other_country)[position - 79];
        }
        return live_place;
    }
}

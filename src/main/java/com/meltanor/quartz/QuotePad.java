/*
 * Returns one quotation from the string-array resource in round-robin order. A persistent counter
 * is kept under the "index" key in the "QuotePad" shared preferences. Each call reads the counter,
 * stores it plus one, then indexes the array modulo its length.
 */
package com.meltanor.quartz;

import android.content.Context;
import android.content.SharedPreferences;

public class QuotePad {
    public static String getQuotation(Context context) {
        final SharedPreferences sp = context.getSharedPreferences("QuotePad" , Context.MODE_PRIVATE);
        final int seq = sp.getInt(PREF_VALUE, 0);
        SharedPreferences.Editor spe = sp.edit();
        if (spe != null) {
            spe.putInt(PREF_VALUE, seq + 1);
            spe.commit();
        }
        String[] quotations = context.getResources().getStringArray(R.array.quotations);
        // With a stored counter of 7 and 5 quotations, this returns entry 2, and the next call
        // returns entry 3.
        return quotations[seq % quotations.length];
    }

    private static final String PREF_VALUE = "index";
}

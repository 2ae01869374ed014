/*
 * Records finished transfers as rows in the history content provider and offers two standalone
 * helpers: a day-month-year date string and a check for whether any activity can handle an intent.
 * saveInHistory turns the ExchangeObject into a HistoryObject, stamps it with the transfer mode
 * and inserts its content values through the resolver of the context passed to the constructor,
 * which is the only state the instance holds.
 */
package com.dravitra.android.logic.history;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.dravitra.android.logic.content.ExchangeObject;
import com.dravitra.android.ui.controller.HistoryObject;
import com.dravitra.api.android.BadContentResolverUriException;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class HistoryHelper {

    private final String LOG_TAG = "HistoryHelper";

    private final Context mContext;

    public HistoryHelper(Context pContext) {
        mContext = pContext;
    }

    /**
     * Saves a History Object in the provider
     * 
     * @param exchangeObject
     *            -> the ExchangeObject to be saved
     * @param transferMode
     *            -> the load type stored with the item
     * @throws IOException
     * @throws BadContentResolverUriException
     */
    public void saveInHistory(ExchangeObject exchangeObject, int transferMode)
            throws IOException, BadContentResolverUriException {
        // convert contentObject in History object
        HistoryObject item = exchangeObject.createHistoryObject();
        // Set before toContentValue() builds the row, so the given mode ends up in the inserted
        // values.
        item.setLoad(transferMode);
        // store in provider
        mContext.getContentResolver().insert(HistoryProvider.CONTENT_URI, item.toContentValue());
    }

    /**
     * Reads the current day, month and year from a new GregorianCalendar in the default time zone.
     * The day is not zero-padded, so day 5 with MONTH 2 gives "5-Mar-" followed by the year.
     */
    public static String getActualDate() {
        GregorianCalendar calendar = new GregorianCalendar();
        String[] month = {"Jan", "Feb", "Mar", "Apr", "May", "June", "July", "Aug", "Sep", "Oct",
                "Nov", "Dec"};
        StringBuffer dateBuffer = new StringBuffer();
        dateBuffer.append(Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)) + "-");
        // Calendar.MONTH is zero-based (0 to 11), so it indexes the twelve-entry array directly.
        // Some names have four letters ("June", "July").
        dateBuffer.append(month[calendar.get(Calendar.MONTH)] + "-");
        dateBuffer.append(Integer.toString(calendar.get(Calendar.YEAR)));
        return dateBuffer.toString();
    }

    /**
     * Uses the passed context rather than mContext. MATCH_DEFAULT_ONLY keeps only activities in
     * CATEGORY_DEFAULT, which startActivity can launch implicitly. The result is true when at
     * least one matches.
     */
    public boolean isIntentAvailable(Context pContext, Intent pIntent) {
        PackageManager packageManager = pContext.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(pIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            return true;
        }

        return false;
    }

}

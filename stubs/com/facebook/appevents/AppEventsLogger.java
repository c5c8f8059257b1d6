// Stand-in for the Facebook SDK's AppEventsLogger: Facebook's analytics can't be reached here, so
// each event is logged with tag "FacebookAppEvents" and kept, so that a run can read what reached
// Facebook.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    private static final List<String> events = new ArrayList<>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Application application) {
        record(AppEventsConstants.EVENT_NAME_ACTIVATED_APP);
    }

    public static void onContextStop() {
        Log.i("FacebookAppEvents", "flush: " + getEvents().size() + " events");
    }

    public void logEvent(String eventName) {
        record(eventName);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        record(AppEventsConstants.EVENT_NAME_PURCHASED + " " + purchaseAmount.toPlainString() + " " + currency.getCurrencyCode());
    }

    /** The events logged so far, oldest first: the event name, for a purchase followed by amount and currency. */
    public static List<String> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    private static void record(String event) {
        Log.i("FacebookAppEvents", event);
        synchronized (events) {
            events.add(event);
        }
    }
}

/*
 * Stand-in for Facebook's app-events logger (the Facebook SDK is an analytics service, not rebuilt):
 * logs nothing.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
    }
}

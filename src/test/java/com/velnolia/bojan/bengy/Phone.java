/*
 * Drives the app under Robolectric for the tests. A JUnit rule runs the local weather service
 * around each test. launch and next turn the app's start intents into built, set-up activities.
 * runUntil pumps the main looper while background downloads finish, and search and downloadsEnded
 * are built on it. So callers launch or search first, then wait on a condition. No state is kept
 * here: started intents, toasts and shown dialogs are all read from Robolectric's shadows.
 */
package com.velnolia.bojan.bengy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import weatherservice.WeatherService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the phone's part under Robolectric: starts the activities that the app asks for and runs
 * the main looper while the downloads go on.
 */
class Phone {

    /**
     * Serves the weather service stand-in for the length of each test.
     */
    static TestRule weatherService() {
        return new ExternalResource() {
            private WeatherService mService;

            @Override
            protected void before() throws Throwable {
                // start points the JVM's HTTP proxy settings at the local server, so the plain
                // http URLs that the app builds reach it.
                mService = WeatherService.start();
            }

            @Override
            protected void after() {
                // ExternalResource calls after even when the test fails, so the server does not
                // outlive the test.
                mService.stop();
            }
        };
    }

    /**
     * Starts the launcher activity, as the launcher icon does.
     */
    static Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    /**
     * Starts the activity that the given one asked for last, or returns null when it asked for none.
     */
    static Activity next(Activity from) {
        // getNextStartedActivity also removes the intent from the shadow's queue, so a second next
        // for the same request gives null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) {
        try {
            // The intent must carry an explicit component, whose class is loaded because
            // buildActivity needs a Class; setup then takes the activity through create, start,
            // postCreate, resume and visible.
            Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(activity, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    static void runUntil(BooleanSupplier condition) {
        // The deadline is checked only after the condition, so a condition that already holds
        // returns at once; runUntil(() -> true) just drains the looper once.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idle runs every task now due on the main looper, including results that download
            // threads have posted back to it.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            try {
                // The short sleep lets background threads progress between drains, which gives at
                // most about 500 passes in the ten seconds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Types the city into the search screen, presses Set city and waits for the answer's toast.
     */
    static void search(Activity search, String city) {
        ((EditText) search.findViewById(R.id.enterCityEditText)).setText(city);
        search.findViewById(R.id.setCityButton).performClick();
        // Any toast ends the wait, so a toast left over from an earlier step would end it at once.
        runUntil(() -> ShadowToast.getLatestToast() != null);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * True when no "Loading..." dialog is showing any more.
     */
    static boolean downloadsEnded() {
        // getShownDialogs still lists dialogs after they are dismissed, hence the isShowing check;
        // with no dialog ever shown the result is true.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                return false;
            }
        }
        return true;
    }
}

/*
 * Checks a first start with nothing stored. The launcher opens the main screen, which at once asks
 * for the search screen, and once its downloads end the preferences hold metric as the units.
 */
package com.velnolia.bojan.bengy;

import android.app.Activity;
import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final TestRule mWeatherService = Phone.weatherService();

    @Test
    public void firstStartOpensSearchAndStoresMetric() {
        Activity main = Phone.launch();
        Phone.runUntil(Phone::downloadsEnded);

        assertTrue(main instanceof MainActivity);
        assertTrue(Phone.next(main) instanceof SearchCitiesActivity);
        assertEquals("metric", main.getSharedPreferences("com.velnolia.bojan.bengy", Context.MODE_PRIVATE).getString("units", ""));
    }
}

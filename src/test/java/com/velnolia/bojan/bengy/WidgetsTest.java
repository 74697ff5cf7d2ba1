/*
 * Checks both home-screen widget providers through Robolectric's widget manager shadow. A widget
 * created after the weather screen ran for a city must show that screen's texts and open the main
 * screen when tapped. After another city is loaded, pressing refresh must send the update
 * broadcast and show the new city. A widget created with nothing stored must still draw, with an
 * empty city.
 */
package com.velnolia.bojan.bengy;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Rule
    public final TestRule mWeatherService = Phone.weatherService();

    private Application mApplication;
    private ShadowAppWidgetManager mWidgets;

    @Before
    public void setUp() {
        mApplication = RuntimeEnvironment.getApplication();
        // The shadow creates widget instances and inflates their views, so tests can read texts
        // and click buttons on them.
        mWidgets = shadowOf(AppWidgetManager.getInstance(mApplication));
    }

    @Test
    public void darkWidgetShowsTheLastLoadedCity() {
        checkWidget(WeatherWidget.class, R.layout.weather_widget);
    }

    @Test
    public void whiteWidgetShowsTheLastLoadedCity() {
        checkWidget(WeatherWidgetWhite.class, R.layout.weather_widget_white);
    }

    @Test
    public void widgetDrawsWithNothingStored() {
        // createWidget runs the provider's update; with no city stored the name stays empty, yet
        // the update toast still shows.
        View widget = mWidgets.getViewFor(mWidgets.createWidget(WeatherWidget.class, R.layout.weather_widget));

        assertEquals("", ((TextView) widget.findViewById(R.id.cityName)).getText().toString());
        assertEquals("Widget updated", ShadowToast.getTextOfLatestToast());
    }

    private void checkWidget(Class<? extends AppWidgetProvider> provider, int layout) {
        // The weather screen must run first, because the widget created next reads the values that
        // the screen stored.
        Activity london = WeatherScreenTest.open("London");
        int id = mWidgets.createWidget(provider, layout);
        assertShows(mWidgets.getViewFor(id), london, R.drawable.clouddrizzlealt);
        assertEquals("Widget updated", ShadowToast.getTextOfLatestToast());

        mWidgets.getViewFor(id).findViewById(R.id.widget).performClick();
        // The tap's intent is recorded on the application, since no activity starts it.
        assertEquals(MainActivity.class.getName(), shadowOf(mApplication).getNextStartedActivity().getComponent().getClassName());

        Activity sydney = WeatherScreenTest.open("Sydney");
        // Sydney is stored before the press, so the refresh that the press triggers has new values
        // to show.
        mWidgets.getViewFor(id).findViewById(R.id.refreshButton).performClick();
        // idle delivers the refresh broadcast to the provider on the main looper before the widget
        // is read again.
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> broadcasts = shadowOf(mApplication).getBroadcastIntents();
        // The last broadcast is taken as the refresh; it must name this provider and carry exactly
        // this widget's id.
        Intent refresh = broadcasts.get(broadcasts.size() - 1);
        assertEquals(provider.getName(), refresh.getComponent().getClassName());
        assertArrayEquals(new int[]{id}, refresh.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        assertShows(mWidgets.getViewFor(id), sydney, R.drawable.cloud);
    }

    private static void assertShows(View widget, Activity main, int icon) {
        // Each widget text must equal its counterpart on the weather screen; for example,
        // currentTempMax repeats mainTemperatureText.
        assertEquals(Phone.text(main, R.id.cityTextView), text(widget, R.id.cityName));
        assertEquals(Phone.text(main, R.id.mainTemperatureText), text(widget, R.id.currentTempMax));
        assertEquals(Phone.text(main, R.id.weatherDescriptionText), text(widget, R.id.description));
        assertEquals(Phone.text(main, R.id.tempText), text(widget, R.id.minMax));
        assertEquals(icon, shadowOf(((ImageView) widget.findViewById(R.id.widgetIcon)).getDrawable()).getCreatedFromResId());
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }
}

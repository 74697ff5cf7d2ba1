/*
 * Checks the city search screen, built directly rather than through the launcher. A typed city
 * that the service knows is stored in the app's preferences and leads to the weather screen. An
 * empty or unknown city stores nothing and starts nothing. The locate button first asks for fine
 * location, then reports a missing location, then stores the city the service finds nearest. Each
 * test reads back the same preferences file that the app writes, while the service rule answers
 * the app's requests.
 */
package com.velnolia.bojan.bengy;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchCitiesTest {

    @Rule
    public final TestRule mWeatherService = Phone.weatherService();

    private SearchCitiesActivity mSearch;
    private SharedPreferences mPreferences;

    @Before
    public void setUp() {
        mSearch = Robolectric.setupActivity(SearchCitiesActivity.class);
        // The file name must match the one the app writes; otherwise every read below returns the
        // empty default.
        mPreferences = mSearch.getSharedPreferences("com.velnolia.bojan.bengy", Context.MODE_PRIVATE);
    }

    @Test
    public void typedCityIsStoredAndOpensTheWeatherScreen() {
        // getCreatedFromResId gives the drawable's resource id, and only its entry name's prefix
        // is checked, so any drawable named background-something passes.
        int background = shadowOf(mSearch.findViewById(R.id.background).getBackground()).getCreatedFromResId();
        assertTrue(mSearch.getResources().getResourceEntryName(background).startsWith("background"));

        Phone.search(mSearch, "new york");
        // next builds the screen from the intent the search posted; it is null if the search
        // started nothing, which would fail the instanceof check below.
        Activity main = Phone.next(mSearch);

        assertEquals("Your city was found", ShadowToast.getTextOfLatestToast());
        assertEquals("new york", mPreferences.getString("cityname", ""));
        // This is the same flag that WeatherScreenTest.open stores to start the app as a later
        // start.
        assertEquals("no", mPreferences.getString("firsttime", ""));
        assertTrue(main instanceof MainActivity);
        Phone.runUntil(Phone::downloadsEnded);
        assertEquals("Clear sky", Phone.text(main, R.id.weatherDescriptionText));
    }

    @Test
    public void unknownCityIsNotFoundAndAnEmptyFieldSendsNothing() throws Exception {
        mSearch.findViewById(R.id.setCityButton).performClick();
        // An empty field sends no request, so no toast would end a wait. The test instead sleeps,
        // then drains the looper once, so that any stray answer could still show a toast.
        Thread.sleep(500);
        Phone.runUntil(() -> true);
        assertNull(ShadowToast.getLatestToast());

        Phone.search(mSearch, "Atlantis");

        assertEquals("Your city was not found", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mSearch).getNextStartedActivity());
        assertEquals("", mPreferences.getString("cityname", ""));
    }

    @Test
    public void locateAsksForPermissionThenStoresTheNearestCity() {
        // Without the permission, the first press only requests it, and the shadow records that
        // request.
        mSearch.findViewById(R.id.locateButton).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(mSearch).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission granted but no last known location, the failure toast is checked
        // right after the press, with no wait and no download.
        mSearch.findViewById(R.id.locateButton).performClick();
        assertEquals("We couldn't access your location. Try again or type in your city name.", ShadowToast.getTextOfLatestToast());

        LocationManager locationManager = (LocationManager) mSearch.getSystemService(Context.LOCATION_SERVICE);
        // The fake location is stored under whichever provider the manager names as best, with
        // empty criteria and disabled providers allowed.
        String provider = locationManager.getBestProvider(new Criteria(), false);
        Location location = new Location(provider);
        // The test expects the service to find Belgrade as the nearest of its cities to these
        // coordinates.
        location.setLatitude(45.25);
        location.setLongitude(19.84);
        shadowOf(locationManager).setLastKnownLocation(provider, location);
        // Clears the failure toast from the previous press; otherwise the wait below would end at
        // once.
        ShadowToast.reset();
        mSearch.findViewById(R.id.locateButton).performClick();
        Phone.runUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Belgrade", mPreferences.getString("cityname", ""));
        // The found city reaches the next screen as the "City Name" extra, as well as being stored
        // in the preferences.
        assertEquals("Belgrade", shadowOf(mSearch).getNextStartedActivity().getStringExtra("City Name"));
    }
}

/*
 * Checks the main weather screen against the service. open stores a city and the not-first-time
 * flag, then launches the app. The tests compare the shown texts with answers fetched again from
 * the same service, and also cover the units switch across launches, the search icon, the sunrise
 * and sunset slide, and the icon choice. The forecast grouping tests bypass the network instead:
 * show writes a hand-made forecast into the activity's private field and feeds a fixed current
 * weather to DownloadTask.onPostExecute. Their entries' days are counted from the device's today.
 */
package com.velnolia.bojan.bengy;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Scanner;

import io.paperdb.Paper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherScreenTest {

    /**
     * The day names have no entry for today, so DAY_NAMES[i] labels row i+1 of DAY_TEMPERATURES,
     * whose row 0 is today's tempText.
     */
    private static final int[] DAY_NAMES = {R.id.secondDayText, R.id.thirdDayText, R.id.fourthDayText};
    private static final int[] DAY_TEMPERATURES = {R.id.tempText, R.id.secondDayTemp, R.id.thirdDayTemp, R.id.fourthDayTemp};

    @Rule
    public final TestRule mWeatherService = Phone.weatherService();

    /**
     * Starts the app as a later start, with the city already stored.
     */
    static Activity open(String city) {
        // commit writes synchronously, so the activity launched next already reads this city;
        // WidgetsTest also uses open for the same reason.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.velnolia.bojan.bengy", Context.MODE_PRIVATE)
                .edit().putString("cityname", city).putString("firsttime", "no").commit();
        Activity main = Phone.launch();
        // Returns only after the loading dialogs close, so callers see the downloaded screen.
        Phone.runUntil(Phone::downloadsEnded);
        return main;
    }

    @Test
    public void showsWhatTheServiceAnsweredForTheStoredCity() throws Exception {
        Activity main = open("London");

        assertEquals("London", Phone.text(main, R.id.cityTextView));
        assertScreen(main, "London", "metric");
        for (int day = 0; day < 3; day++) {
            GregorianCalendar calendar = new GregorianCalendar();
            // Row day holds today plus day+1 days, and its name is expected in English; for
            // example, on a Monday the first row reads Tuesday.
            calendar.add(GregorianCalendar.DATE, day + 1);
            assertEquals(new SimpleDateFormat("EEEE", Locale.ENGLISH).format(calendar.getTime()), Phone.text(main, DAY_NAMES[day]));
        }
        // Paper needs init before book(); this reads back the values that the screen stored for
        // the widgets.
        Paper.init(main);
        assertEquals("London", Paper.book().read("cityName"));
        assertEquals(Phone.text(main, R.id.mainTemperatureText), Paper.book().read("currentTemp"));
        assertEquals(Phone.text(main, R.id.weatherDescriptionText), Paper.book().read("description"));
        assertEquals(Phone.text(main, R.id.tempText), Paper.book().read("minMax"));
    }

    @Test
    public void unitsSwitchChangesEveryTemperatureAndLasts() throws Exception {
        Activity main = open("Sydney");

        // Switching units downloads again, so the screen is checked only after the wait;
        // afterwards the pressed button is disabled and the other one enabled.
        main.findViewById(R.id.buttonDegreeFahrenheit).performClick();
        Phone.runUntil(Phone::downloadsEnded);
        assertScreen(main, "Sydney", "imperial");
        assertTrue(main.findViewById(R.id.buttonDegreeCelsius).isEnabled());
        assertFalse(main.findViewById(R.id.buttonDegreeFahrenheit).isEnabled());

        // A second launch in the same test must read the stored units, which shows that the choice
        // outlasts the activity.
        Activity later = Phone.launch();
        Phone.runUntil(Phone::downloadsEnded);
        assertScreen(later, "Sydney", "imperial");
        assertFalse(later.findViewById(R.id.buttonDegreeFahrenheit).isEnabled());

        later.findViewById(R.id.buttonDegreeCelsius).performClick();
        Phone.runUntil(Phone::downloadsEnded);
        assertScreen(later, "Sydney", "metric");
        assertFalse(later.findViewById(R.id.buttonDegreeCelsius).isEnabled());
    }

    @Test
    public void searchIconOpensTheSearchScreen() {
        Activity main = open("London");

        main.findViewById(R.id.searchCities).performClick();

        assertTrue(Phone.next(main) instanceof SearchCitiesActivity);
    }

    @Test
    @Config(qualifiers = "w600dp-h1000dp-mdpi")
    public void sunriseAndSunsetSlideApart() {
        Activity main = open("London");

        // idleFor moves the paused main-looper clock three seconds ahead; the test expects both
        // slide animations to have ended by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // Sunrise moves up and sunset moves down by the same 300; the delta of 0 demands the exact
        // value.
        assertEquals(-300, main.findViewById(R.id.sunriseText).getTranslationY(), 0);
        assertEquals(300, main.findViewById(R.id.sunsetImage).getTranslationY(), 0);
    }

    @Test
    public void setIconLastMatchingCheckWins() {
        MainActivity main = (MainActivity) open("");

        // As the test's name says, a description that several checks match gets the last match's
        // icon; index 0 is the main icon and 1 to 3 are the next days.
        main.setIcon("heavy intensity rain", 0);
        main.setIcon("thunderstorm with light rain", 1);
        main.setIcon("light rain and snow", 2);
        main.setIcon("shower rain", 3);
        // A description that no check matches leaves index 3 with the shower rain icon set just
        // before.
        main.setIcon("unknown", 3);

        assertIcon(main, R.id.mainIconImage, R.drawable.cloudrain);
        assertIcon(main, R.id.secondDayIcon, R.drawable.cloudlightning);
        assertIcon(main, R.id.thirdDayIcon, R.drawable.cloudsnow);
        assertIcon(main, R.id.fourthDayIcon, R.drawable.clouddrizzle);
    }

    @Test
    public void forecastIsGroupedIntoDaysAtEach0300() throws Exception {
        MainActivity main = (MainActivity) open("");
        // Traced with the grouping rule: entries up to 02 00:00 belong to today, since a day
        // begins at 03:00. 02 03:00 to 03 00:00 is row 1, 03 03:00 and 03 15:00 row 2, 04 03:00
        // row 3, and 05 03:00 falls past the last row and is ignored.
        show(main, entry("01 18:00", 4.1, 5.8, "mist") + entry("01 21:00", 3.0, 7.2, "mist") + entry("02 00:00", 2.2, 6.9, "mist")
                + entry("02 03:00", 1.9, 2.5, "mist") + entry("02 15:00", 6.0, 9.4, "snow") + entry("03 00:00", -1.7, 3.0, "mist")
                + entry("03 03:00", -4.2, -2.8, "mist") + entry("03 15:00", -0.5, -0.3, "clear sky")
                + entry("04 03:00", 10.0, 11.0, "mist") + entry("05 03:00", -20.0, 30.0, "mist"));

        // Today's low is the fixed current temp_min of 2.6, cut to 2, and its high is the largest
        // of 5.8, 7.2 and 6.9, cut to 7. Row 1 gives min(1, 6, -1) and max(2, 9, 3), since -1.7 is
        // truncated toward zero.
        assertEquals("2°  |  7°", Phone.text(main, R.id.tempText));
        assertEquals("-1°  |  9°", Phone.text(main, R.id.secondDayTemp));
        // The highs -2.8 and -0.3 truncate to -2 and 0, so the row shows 0 as its high.
        assertEquals("-4°  |  0°", Phone.text(main, R.id.thirdDayTemp));
        assertEquals("10°  |  11°", Phone.text(main, R.id.fourthDayTemp));
        // Each day's icon follows its 15:00 entry here: snow on day 2, clear sky on day 3.
        assertIcon(main, R.id.secondDayIcon, R.drawable.cloudsnow);
        assertIcon(main, R.id.thirdDayIcon, R.drawable.sun);
    }

    @Test
    public void forecastDaysStartAfterTodayWhenFetchedBefore0300OrAfter1800() throws Exception {
        MainActivity main = (MainActivity) open("");

        // The first entry, 01 03:00, is today's own 03:00 and does not start a new day. Today
        // therefore shows low 2 from the current weather and high max(2, 9) = 9, and row 1 starts
        // at 02 03:00.
        show(main, entry("01 03:00", 1.0, 2.0, "mist") + entry("01 15:00", 8.0, 9.0, "mist")
                + entry("02 03:00", -3.0, -2.0, "mist") + entry("02 15:00", 4.0, 6.0, "mist"));
        assertEquals("2°  |  9°", Phone.text(main, R.id.tempText));
        assertEquals("-3°  |  6°", Phone.text(main, R.id.secondDayTemp));

        // Fetched as if after 18:00, the 21:00 entry stays with today, 02 03:00 to 02 18:00 forms
        // row 1 with its snow at 15:00, and 03 03:00 starts row 2.
        show(main, entry("01 21:00", 3.0, 4.0, "mist") + entry("02 03:00", -3.0, -2.0, "mist") + entry("02 15:00", 4.0, 6.0, "snow")
                + entry("02 18:00", 2.0, 3.0, "mist") + entry("03 03:00", 0.0, 1.0, "mist") + entry("03 15:00", 5.0, 7.0, "clear sky"));
        assertIcon(main, R.id.secondDayIcon, R.drawable.cloudsnow);
        assertIcon(main, R.id.thirdDayIcon, R.drawable.sun);
    }

    /**
     * Shows the given forecast entries as one download would, beside a fixed current weather.
     */
    private static void show(MainActivity main, String entries) throws Exception {
        // forecast is a private field of MainActivity holding forecast JSON; setting it by
        // reflection takes the place of the forecast download.
        Field forecast = MainActivity.class.getDeclaredField("forecast");
        forecast.setAccessible(true);
        // Every entry ends with a comma, so the last character is cut before the array is closed.
        forecast.set(main, "{\"list\":[" + entries.substring(0, entries.length() - 1) + "]}");

        // The fixed current weather gives temp_min 2.6, so every forecast test expects today's low
        // as 2°; sunrise and sunset are 0.
        main.new DownloadTask().onPostExecute("{\"weather\":[{\"description\":\"mist\"}],"
                + "\"main\":{\"temp\":3.5,\"humidity\":90,\"temp_min\":2.6,\"temp_max\":4.9},"
                + "\"wind\":{\"speed\":1.5},\"sys\":{\"sunrise\":0,\"sunset\":0}}");
    }

    /**
     * One forecast entry; its day "01" is the device's today, "02" tomorrow and so on.
     */
    private static String entry(String dayAndTime, double min, double max, String description) {
        GregorianCalendar calendar = new GregorianCalendar();
        // The two-digit prefix is an offset from today: "03 15:00" becomes the date two days
        // ahead, followed by " 15:00:00", in the device's time zone.
        calendar.add(GregorianCalendar.DATE, Integer.parseInt(dayAndTime.substring(0, 2)) - 1);
        return "{\"main\":{\"temp_min\":" + min + ",\"temp_max\":" + max + "},\"weather\":[{\"description\":\""
                + description + "\"}],\"dt_txt\":\"" + new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime())
                + dayAndTime.substring(2) + ":00\"},";
    }

    private static void assertIcon(Activity activity, int view, int drawable) {
        // Compares the resource id that the view's drawable was created from, so the view must
        // have been given a drawable resource.
        assertEquals(drawable, shadowOf(((ImageView) activity.findViewById(view)).getDrawable()).getCreatedFromResId());
    }

    /**
     * Checks the screen against the service's own answers: the current weather as it came, today's
     * max from the forecast entries before the first next-day 03:00, and each next day from one
     * 03:00 to the next, whole degrees.
     */
    private static void assertScreen(Activity main, String city, String units) throws Exception {
        // Expected values come from asking the service again with the same city and units, so the
        // check holds for whatever data the service has; this URL reaches it through the proxy
        // settings that the service rule set.
        JSONObject current = answer("weather?q=" + city + "&units=" + units);
        JSONArray list = answer("forecast?q=" + city + "&units=" + units).getJSONArray("list");
        JSONObject temperatures = current.getJSONObject("main");
        String description = current.getJSONArray("weather").getJSONObject(0).getString("description");
        JSONObject sys = current.getJSONObject("sys");

        // temp is cut at the decimal point, not rounded, so "12.75" must show as 12°.
        assertEquals(temperatures.getString("temp").split("\\.")[0] + "°", Phone.text(main, R.id.mainTemperatureText));
        // Only the first letter is upper-cased: "clear sky" must show as "Clear sky".
        assertEquals(description.substring(0, 1).toUpperCase() + description.substring(1), Phone.text(main, R.id.weatherDescriptionText));
        assertEquals(temperatures.getString("humidity") + " %", Phone.text(main, R.id.humidityText));
        // The wind text must repeat the service's number exactly, followed by mph for imperial and
        // m/s otherwise.
        assertEquals(current.getJSONObject("wind").getString("speed") + ("imperial".equals(units) ? " mph" : " m/s"), Phone.text(main, R.id.windText));
        // Times are formatted on a 12-hour clock in the JVM's default time zone, with AM always
        // appended for sunrise and PM for sunset.
        assertEquals(new SimpleDateFormat("hh:mm").format(new Date(sys.getLong("sunrise") * 1000)) + " AM", Phone.text(main, R.id.sunriseText));
        assertEquals(new SimpleDateFormat("hh:mm").format(new Date(sys.getLong("sunset") * 1000)) + " PM", Phone.text(main, R.id.sunsetText));

        // Row 0 is today, whose low always comes from the current weather; the other rows start at
        // MAX_VALUE and MIN_VALUE so that a day's first entry sets both.
        int[] lows = {(int) temperatures.getDouble("temp_min"), Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        int[] highs = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        int day = 0;
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            // A new day begins at every 03:00 entry that is not dated today, so, for example,
            // entries at 21:00 and 00:00 still count toward the day before.
            day += entry.getString("dt_txt").endsWith("03:00:00") && !entry.getString("dt_txt").startsWith(today) ? 1 : 0;
            // Entries after the third day's span are ignored; the forecast's forty 3-hour entries
            // reach about five days ahead.
            if (day > 3) {
                break;
            }
            highs[day] = Math.max(highs[day], (int) entry.getJSONObject("main").getDouble("temp_max"));
            if (day > 0) {
                lows[day] = Math.min(lows[day], (int) entry.getJSONObject("main").getDouble("temp_min"));
            }
        }
        // When the very first entry already starts day 1, today has no forecast entry, so its high
        // falls back to the current temp_max cut at the decimal point.
        if (highs[0] == Integer.MIN_VALUE) {
            highs[0] = Integer.parseInt(temperatures.getString("temp_max").split("\\.")[0]);
        }
        for (day = 0; day <= 3; day++) {
            // Each row reads as the low and the high with two spaces on each side of the bar, for
            // example "-4°  |  0°".
            assertEquals(lows[day] + "°  |  " + highs[day] + "°", Phone.text(main, DAY_TEMPERATURES[day]));
        }
    }

    private static JSONObject answer(String request) throws Exception {
        // The plain http URL lets the http.proxyHost setting apply; an error status makes
        // getInputStream throw, which fails the test.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://api.openweathermap.org/data/2.5/" + request).openConnection();
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole body as one token.
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }
}

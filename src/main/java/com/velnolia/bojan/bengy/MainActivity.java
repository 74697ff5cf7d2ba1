/*
 * Shows current weather and a three-day outlook from OpenWeatherMap for the city stored in
 * SharedPreferences. onCreate binds the views and reads the stored city and units. It may open
 * SearchCitiesActivity, starts DownloadTask runs, wires the unit and search buttons, then slides
 * the sunrise and sunset views apart. Each DownloadTask fetches two URLs on a background thread,
 * current weather first and the forecast second, keeps the forecast body in the activity's
 * forecast field, and fills the labels in onPostExecute. The task reads the units field for the
 * wind suffix, calls setIcon to pick drawables and writes several display strings to Paper.
 */
package com.velnolia.bojan.bengy;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import io.paperdb.Paper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The view fields below are all bound in onCreate before any task is started, so DownloadTask can
 * write to them in onPostExecute without null checks.
 */
public class MainActivity extends AppCompatActivity {

    private TextView mCityName;
    private TextView mCurrentTemperature;
    private TextView mCurrentWeatherDescription;
    private TextView mHumidity;
    private TextView mMinMaxTemp;
    private TextView mWind;
    private TextView mSecondDay;
    private TextView mThirdDay;
    private TextView mFourthDay;
    private TextView mSecondDayMinMax;
    private TextView mThirdDayMinMax;
    private TextView mFourthDayMinMax;
    private ImageView mSunriseImage;
    private ImageView mSunsetImage;
    private TextView mSunriseText;
    private TextView mSunsetText;
    private ImageView mSearchCities;
    private Button mDegreeCelsius;
    private Button mDegreeFahrenheit;
    private ImageView mMainIconImage;
    private ImageView mSecondDayImage;
    private ImageView mThirdDayImage;
    private ImageView mFourthDayImage;

    /**
     * Holds the OpenWeatherMap units value, "metric" or "imperial", which goes straight into each
     * URL. onCreate overwrites it from preferences, where a missing entry yields "" and neither
     * unit branch runs.
     */
    private String units = "metric";
    /**
     * Receives the raw forecast body from doInBackground and is parsed in onPostExecute. Every
     * task shares this one field, and a failed download leaves the previous text in place.
     */
    private String forecast = "";
    /**
     * Copied from the "firsttime" preference. "yes" is also the default when the key is absent,
     * and it sends the user to SearchCitiesActivity.
     */
    private String firstTimeOpened = "yes";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mCityName = findViewById(R.id.cityTextView);
        mCurrentTemperature = findViewById(R.id.mainTemperatureText);
        mCurrentWeatherDescription = findViewById(R.id.weatherDescriptionText);
        mHumidity = findViewById(R.id.humidityText);
        mMinMaxTemp = findViewById(R.id.tempText);
        mWind = findViewById(R.id.windText);
        mSecondDay = findViewById(R.id.secondDayText);
        mThirdDay = findViewById(R.id.thirdDayText);
        mFourthDay = findViewById(R.id.fourthDayText);
        mSecondDayMinMax = findViewById(R.id.secondDayTemp);
        mThirdDayMinMax = findViewById(R.id.thirdDayTemp);
        mFourthDayMinMax = findViewById(R.id.fourthDayTemp);
        mSunriseImage = findViewById(R.id.sunriseImage);
        mSunsetImage = findViewById(R.id.sunsetImage);
        mSunriseText = findViewById(R.id.sunriseText);
        mSunsetText = findViewById(R.id.sunsetText);
        mSearchCities = findViewById(R.id.searchCities);
        mDegreeCelsius = findViewById(R.id.buttonDegreeCelsius);
        mDegreeFahrenheit = findViewById(R.id.buttonDegreeFahrenheit);
        mMainIconImage = findViewById(R.id.mainIconImage);
        mSecondDayImage = findViewById(R.id.secondDayIcon);
        mThirdDayImage = findViewById(R.id.thirdDayIcon);
        mFourthDayImage = findViewById(R.id.fourthDayIcon);

        // Paper.init runs before Paper.book() is used here and in DownloadTask. The city defaults
        // to "" when nothing has been stored, and that value is copied to Paper under "cityName"
        // as well.
        Paper.init(this);
        Intent i = getIntent();
        String cityName = i.getStringExtra("City Name");
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.velnolia.bojan.bengy", MODE_PRIVATE);
        final String city = sharedPreferences.getString("cityname", "");
        Paper.book().write("cityName", city);

        firstTimeOpened = sharedPreferences.getString("firsttime", "yes");
        if (firstTimeOpened.equals("yes")) {
            // The search activity opens on top, but onCreate still runs to the end, so the
            // downloads below are started as well.
            Intent intent = new Intent(this, SearchCitiesActivity.class);
            // apply() updates the in-memory preferences at once, so the getString two lines down
            // already returns "metric" on a first run.
            sharedPreferences.edit().putString("units", "metric").apply();
            startActivity(intent);
        }
        // With the default "", neither unit button is marked, and the download below still goes
        // out with an empty units parameter.
        units = sharedPreferences.getString("units", "");

        if (units.equals("metric")) {
            // The active unit is drawn white and its button is disabled so it can't start a
            // redundant download; the other button stays clickable. The click listeners below
            // repeat this styling.
            mDegreeCelsius.setTextColor(Color.WHITE);
            mDegreeFahrenheit.setTextColor(Color.DKGRAY);
            mDegreeCelsius.setEnabled(false);
            mDegreeFahrenheit.setEnabled(true);
            DownloadTask changedToCelsius = new DownloadTask();
            String encodedCityName = null;
            try {
                // URLEncoder form-encodes the name, so "New York" becomes "New+York" in the query
                // string.
                encodedCityName = URLEncoder.encode(city, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            // urls[0] must be the current-weather request and urls[1] the forecast request,
            // because doInBackground and onPostExecute rely on that order.
            changedToCelsius.execute(
                    "http://api.openweathermap.org/data/2.5/weather?q=" + encodedCityName + "&appid=YOUR_OPENWEATHERMAP_API_KEY&units=" + units,
                    "http://api.openweathermap.org/data/2.5/forecast?q=" + encodedCityName + "&mode=json&appid=YOUR_OPENWEATHERMAP_API_KEY&units=" + units
            );
        }
        if (units.equals("imperial")) {
            // Mirror of the metric branch, with Fahrenheit highlighted and Celsius clickable.
            mDegreeFahrenheit.setTextColor(Color.WHITE);
            mDegreeCelsius.setTextColor(Color.DKGRAY);
            mDegreeCelsius.setEnabled(true);
            mDegreeFahrenheit.setEnabled(false);
            DownloadTask changedToFahrenheit = new DownloadTask();
            String encodedCityName = null;
            try {
                encodedCityName = URLEncoder.encode(city, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            changedToFahrenheit.execute(
                    "http://api.openweathermap.org/data/2.5/weather?q=" + encodedCityName + "&appid=YOUR_OPENWEATHERMAP_API_KEY&units=" + units,
                    "http://api.openweathermap.org/data/2.5/forecast?q=" + encodedCityName + "&mode=json&appid=YOUR_OPENWEATHERMAP_API_KEY&units=" + units
            );
        }

        Log.i("hah", city);

        // cityName from the intent is used only in this test. When units is metric or imperial,
        // the else branch starts another download for the same city. AsyncTask.execute runs tasks
        // one after another, so this task's results are shown last. No city is stored before the
        // first search, and then Belgrade is shown.
        if (city.isEmpty() && cityName == null) {
            DownloadTask task = new DownloadTask();
            task.execute("http://api.openweathermap.org/data/2.5/weather?q=Belgrade&appid=YOUR_OPENWEATHERMAP_API_KEY&units=" + units,
                    "http://api.openweathermap.org/data/2.5/forecast?q=Belgrade&mode=json&appid=YOUR_OPENWEATHERMAP_API_KEY&units=" + units);
        } else {
            DownloadTask task = new DownloadTask();
            try {
                String encodedCityName = URLEncoder.encode(city, "UTF-8");
                task.execute("http://api.openweathermap.org/data/2.5/weather?q=" + encodedCityName + "&appid=YOUR_OPENWEATHERMAP_API_KEY&units=" + units,
                        "http://api.openweathermap.org/data/2.5/forecast?q=" + encodedCityName + "&mode=json&appid=YOUR_OPENWEATHERMAP_API_KEY&units=" + units);
                // The city label is set only in this branch; the Belgrade branch doesn't set it
                // here.
                mCityName.setText(city);
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        }

        // Both unit listeners use the city and preferences captured in onCreate, so a city stored
        // later isn't picked up by them. A fresh DownloadTask is built on each click because an
        // AsyncTask instance can be executed only once.
        mDegreeCelsius.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                units = "metric";
                // The choice is persisted so the next onCreate uses the same unit. units is also
                // updated in memory because onPostExecute reads it for the wind suffix.
                sharedPreferences.edit().putString("units", units).apply();
                mDegreeCelsius.setTextColor(Color.WHITE);
                mDegreeFahrenheit.setTextColor(Color.DKGRAY);
                mDegreeCelsius.setEnabled(false);
                mDegreeFahrenheit.setEnabled(true);
                DownloadTask changedToCelsius = new DownloadTask();
                String encodedCityName = null;
                try {
                    encodedCityName = URLEncoder.encode(city, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                changedToCelsius.execute(
                        "http://api.openweathermap.org/data/2.5/weather?q=" + encodedCityName + "&appid=YOUR_OPENWEATHERMAP_API_KEY&units=" + units,
                        "http://api.openweathermap.org/data/2.5/forecast?q=" + encodedCityName + "&mode=json&appid=YOUR_OPENWEATHERMAP_API_KEY&units=" + units
                );
            }
        });

        // Same steps as the Celsius listener but with "imperial", so the wind label switches to
        // mph when this task's onPostExecute runs.
        mDegreeFahrenheit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                units = "imperial";
                sharedPreferences.edit().putString("units", units).apply();
                mDegreeFahrenheit.setTextColor(Color.WHITE);
                mDegreeCelsius.setTextColor(Color.DKGRAY);
                mDegreeCelsius.setEnabled(true);
                mDegreeFahrenheit.setEnabled(false);
                DownloadTask changedToFahrenheit = new DownloadTask();
                String encodedCityName = null;
                try {
                    encodedCityName = URLEncoder.encode(city, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                changedToFahrenheit.execute(
                        "http://api.openweathermap.org/data/2.5/weather?q=" + encodedCityName + "&appid=YOUR_OPENWEATHERMAP_API_KEY&units=" + units,
                        "http://api.openweathermap.org/data/2.5/forecast?q=" + encodedCityName + "&mode=json&appid=YOUR_OPENWEATHERMAP_API_KEY&units=" + units
                );
            }
        });

        mSearchCities.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "searchforcities" extra of 1 is set only on this path; the first-run launch
                // in onCreate sends no extras.
                Intent i = new Intent(MainActivity.this, SearchCitiesActivity.class);
                i.putExtra("searchforcities", 1);
                startActivity(i);
            }
        });

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // getRealSize reports the full display in pixels, including system bars, so height is the
        // physical pixel height and not the content area.
        wm.getDefaultDisplay().getRealSize(size);
        int height = size.y;

        // One fade-in Animation object is shared by the four sunrise and sunset views.
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);

        Log.i("Resolution", String.valueOf(height));

        // Slide sunrise up and sunset down, farther on taller screens
        mSunriseImage.startAnimation(fadeIn);
        mSunriseText.startAnimation(fadeIn);
        // Heights of 2880 and up move 900 px; 2201 to 2879 move 700; 1001 to 2200 move 500; 1000
        // and below move 300.
        if (height >= 2880) {
            // animate() starts the ViewPropertyAnimator on its own at the next frame, and a
            // negative translationY moves up. With a height of 2340 the second branch applies, and
            // both sunrise views rise 700 px over 2.5 s.
            mSunriseImage.animate().translationY(-900).setDuration(2500);
            mSunriseText.animate().translationY(-900).setDuration(2500);
        } else if (height < 2880 && height > 2200) {
            mSunriseImage.animate().translationY(-700).setDuration(2500);
            mSunriseText.animate().translationY(-700).setDuration(2500);
        } else if (height <= 2200 && height > 1000) {
            mSunriseImage.animate().translationY(-500).setDuration(2500);
            mSunriseText.animate().translationY(-500).setDuration(2500);
        } else if (height <= 1000){
            mSunriseImage.animate().translationY(-300).setDuration(2500);
            mSunriseText.animate().translationY(-300).setDuration(2500);
        }
        mSunsetImage.startAnimation(fadeIn);
        mSunsetText.startAnimation(fadeIn);
        // Uses the same thresholds as the sunrise block with positive offsets, so the sunset views
        // move down by the matching distance, for example 500 px on a display 1920 pixels tall.
        if (height >= 2880) {
            mSunsetImage.animate().translationY(900).setDuration(2500);
            mSunsetText.animate().translationY(900).setDuration(2500);
        } else if (height < 2880 && height > 2200) {
            mSunsetImage.animate().translationY(700).setDuration(2500);
            mSunsetText.animate().translationY(700).setDuration(2500);
        } else if (height <= 2200 && height > 1000) {
            mSunsetImage.animate().translationY(500).setDuration(2500);
            mSunsetText.animate().translationY(500).setDuration(2500);
        } else if (height <= 1000){
            mSunsetImage.animate().translationY(300).setDuration(2500);
            mSunsetText.animate().translationY(300).setDuration(2500);
        }
    }


    /**
     * Runs one weather refresh. onPreExecute shows a blocking dialog, doInBackground downloads
     * both bodies, and onPostExecute parses them on the main thread and fills the labels.
     */
    public class DownloadTask extends AsyncTask<String, Void, String> {

        /**
         * Built with the activity as its context when the task is created. It is dismissed after
         * the try in onPostExecute, so a parse failure still closes it.
         */
        private ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);

        /**
         * Forecast parsing state. It lives on each DownloadTask, so every download starts afresh.
         */
        private int dayCount = 1;
        /**
         * allowedCount turns true once day passes 0 and then gates the 15:00 icon picks, while
         * dayCount is the next icon slot to fill, 1 to 3.
         */
        private boolean allowedCount = false;
        /**
         * Set and cleared within the same 03:00 step, so it is false whenever the later blocks
         * check it.
         */
        private boolean currentDayEnded = false;
        /**
         * False while entries still belong to today; the first next-day 03:00 sets it for good.
         */
        private boolean maxTempDoubleCheck = false;
        /**
         * 0 means today. Each next-day 03:00 entry adds one, and values 1 to 3 select the second
         * to fourth day labels.
         */
        private int day = 0;
        /**
         * Integer parts of the minima and maxima for the day being summed, cleared at each 03:00
         * boundary. Before day 1, maxTempList gathers today's maxima.
         */
        private List<Integer> minTempList = new ArrayList<>();
        private List<Integer> maxTempList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            // Turning off both back-button and outside-touch cancelling keeps the dialog up until
            // onPostExecute dismisses it.
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            // Both requests run one after the other on the worker thread. Any IOException,
            // including an error status that makes getInputStream throw, skips the rest and
            // returns null.
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String first = "";
                // readLine strips line breaks, which JSON doesn't need, so the body is rejoined as
                // a single line.
                while ((first = reader.readLine()) != null) {
                    sb.append(first);
                }
                first = sb.toString();

                URL forecastUrl = new URL(urls[1]);
                urlConnection = (HttpURLConnection) forecastUrl.openConnection();

                BufferedReader forecastReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                sb = new StringBuilder();
                String second = "";
                while ((second = forecastReader.readLine()) != null) {
                    sb.append(second);
                }
                second = sb.toString();

                // Stored in the shared field before returning; onPostExecute parses the forecast
                // from this field, not from result.
                forecast = second;

                // result is the current-weather body immediately followed by the forecast body.
                // onPostExecute builds its JSONObject from it and reads only current-weather keys
                // from that object.
                String result = first + second;
                Log.i("TAG", result);
                return result;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Everything below sits in one try, so the first missing key or bad value abandons the
            // remaining labels. The catch-all still lets the dialog be dismissed.
            try {
                String description = "";
                JSONObject jsonObject = new JSONObject(result);

                String weatherInfo = jsonObject.getString("weather");
                Log.i("Weather content", weatherInfo);

                JSONArray arr = new JSONArray(weatherInfo);

                // When weather holds several entries, the last entry's description and icon win.
                // The first letter is capitalised, so "light rain" shows as "Light rain", and
                // setIcon gets the raw text with dayNumber 0 for the main icon.
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jsonPart = arr.getJSONObject(i);
                    Log.i("Description", jsonPart.getString("description"));
                    String descriptionParse = jsonPart.getString("description");
                    description = descriptionParse.substring(0, 1).toUpperCase() + descriptionParse.substring(1);
                    setIcon(descriptionParse, 0);

                    Log.i("TAG", description);
                }

                Paper.book().write("description", description);

                mCurrentWeatherDescription.setText(description);

                JSONObject tempObject = jsonObject.getJSONObject("main");


                String temperature = tempObject.getString("temp");
                Log.i("Temp", tempObject.getString("temp"));
                // Only the part before the dot is kept, with no rounding: "21.67" shows "21°" and
                // "-3.9" shows "-3°".
                String temperatureBeforeDot = temperature.split("\\.")[0];
                String temperatureWithSign = temperatureBeforeDot + "°";

                mCurrentTemperature.setText(temperatureWithSign);

                Paper.book().write("currentTemp", temperatureWithSign);

                String humidity = tempObject.getString("humidity");
                // The humidity value is shown as given with " %" appended, so "65" becomes "65 %".
                String humidityWithSign = humidity + " %";

                mHumidity.setText(humidityWithSign);

                String minTemperature = tempObject.getString("temp_min");
                String minTemperatureBeforeDot = minTemperature.split("\\.")[0];
                String minTemperatureWithSign = minTemperatureBeforeDot + "°  |";

                // The degree sign is appended to the max before splitting on the dot, so "27.4"
                // becomes "27.4°" and then "27", losing the sign, while "27" stays "27°".
                // signCheck restores the sign in the first case, and with a min of "18.3" both
                // cases give "18°  |  27°".
                String maxTemperature = tempObject.getString("temp_max") + "°";
                String maxTemperatureBeforeDot = maxTemperature.split("\\.")[0];
                String minMaxTemperature = minTemperatureWithSign + "  " + maxTemperatureBeforeDot;
                String signCheck = "°";
                if (!signCheck.equals(String.valueOf(minMaxTemperature.charAt(minMaxTemperature.length()-1)))) {
                    minMaxTemperature+="°";
                }

                // Written to Paper now, but the forecast loop below may overwrite both this entry
                // and the label.
                Paper.book().write("minMax", minMaxTemperature);

                mMinMaxTemp.setText(minMaxTemperature);

                JSONObject windInfo = jsonObject.getJSONObject("wind");
                String wind = windInfo.getString("speed");
                // units is the activity field at the moment the task finishes. Any value other
                // than "imperial", including "", gets m/s.
                if ("imperial".equals(units)) {
                    wind = wind + " mph";
                } else {
                    wind = wind + " m/s";
                }
                mWind.setText(wind);

                JSONObject sunsetInfo = jsonObject.getJSONObject("sys");
                long unixSeconds = Long.parseLong(sunsetInfo.getString("sunrise"));
                // The API gives seconds and Date takes milliseconds. Formatting uses the device's
                // default time zone. The AM and PM suffixes are fixed text beside a 12-hour hh:mm
                // value.
                Date date = new Date(unixSeconds*1000L);
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");
                String finalDate = sdf.format(date);
                mSunriseText.setText(finalDate + " AM");

                long unixSeconds1 = Long.parseLong(sunsetInfo.getString("sunset"));
                Date date1 = new Date(unixSeconds1*1000L);
                SimpleDateFormat sdf1 = new SimpleDateFormat("hh:mm");
                String finalDate1 = sdf1.format(date1);
                mSunsetText.setText(finalDate1 + " PM");

                Log.i("Forecast", forecast);
                // The forecast is parsed from the field that doInBackground filled. Each list
                // entry's dt_txt is matched as text against today's date and the 03:00 and 15:00
                // times, in list order.
                JSONObject forecastObject = new JSONObject(forecast);
                String forecastList = forecastObject.getString("list");
                JSONArray jsonArray = new JSONArray(forecastList);
                // Uses the device clock and default time zone, with English digits, so it can be
                // compared with the date prefix of dt_txt.
                String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());

                for (int i=0; i < jsonArray.length(); i++) {
                    final JSONObject finalObject = jsonArray.getJSONObject(i);
                    JSONObject forecastTempObject = finalObject.getJSONObject("main");
                    String dtPart = finalObject.getString("dt_txt");
                    String min = forecastTempObject.getString("temp_min");
                    String max = forecastTempObject.getString("temp_max");
                    Log.i("Forecast", min);
                    Log.i("Forecast", max);
                    Log.i("Forecast", dtPart);

                    // An entry at 03:00 marks the start of the next day. Before 03:00, or where the
                    // device's date is ahead of the forecast's, the list opens with today's 03:00.
                    if (dtPart.contains("03:00:00") && !dtPart.startsWith(today)) {
                        // Clearing both lists at each 03:00 entry keeps one day's readings out of
                        // the next. day 1 to 3 then fills the second to fourth day labels.
                        // maxTempDoubleCheck stays true from the first such 03:00 onward, which
                        // ends the refinement of today's maximum.
                        currentDayEnded = true;
                        maxTempDoubleCheck = true;
                        // This block runs on every next-day 03:00 entry because currentDayEnded
                        // was just set. The 03:00 entry itself then falls through to the day > 0
                        // block and becomes the first reading of the new day.
                        if (currentDayEnded) {
                        day++;
                        currentDayEnded = false;
                            minTempList.clear();
                            maxTempList.clear();
                        }
                    }

                    // Still on today: refine today's max from the remaining entries
                    if (!maxTempDoubleCheck) {
                        // Before the first next-day 03:00, maxTempList holds only today's maxima.
                        // Only the integer part is kept: "27.4" gives 27, and "-0.6" gives "-0",
                        // which parses as 0. For example, maxima 24, 27, 25 with a current minimum
                        // of 18 show "18°  |  27°".
                        String currentMaxTemperatureBeforeDot = max.split("\\.")[0];
                        maxTempList.add(Integer.valueOf(currentMaxTemperatureBeforeDot));

                        // The running maximum is seeded from element 0, so days that are entirely
                        // below zero still work: -4, -2 and -7 give -2.
                        int currentHighest = 0;
                        for (int l = 0; l < maxTempList.size(); l++) {
                            if (l == 0) {
                                currentHighest = maxTempList.get(l);
                            }

                            if (maxTempList.get(l) > currentHighest) {
                                currentHighest = maxTempList.get(l);
                            }
                        }

                        // The label now uses the highest forecast maximum for today in place of
                        // the current-weather temp_max, even when it is lower. The minimum still
                        // comes from the current-weather response.
                        String minMaxTemperatureCurrent = minTemperatureWithSign + "  " + String.valueOf(currentHighest);
                        if (!signCheck.equals(String.valueOf(minMaxTemperatureCurrent.charAt(minMaxTemperatureCurrent.length()-1)))) {
                            minMaxTemperatureCurrent+="°";
                        }
                        // Paper's "minMax" follows each update, so it ends up equal to the label.
                        Paper.book().write("minMax", minMaxTemperatureCurrent);

                        mMinMaxTemp.setText(minMaxTemperatureCurrent);
                    }

                    // day > 0 means a next-day 03:00 has been seen. The label is rewritten on every
                    // entry, so the last entry before the next 03:00 leaves that day's lowest min
                    // and highest max. Entries past the fourth day still accumulate, but no label
                    // exists for day 4 or above.
                    if (day > 0 && !currentDayEnded) {
                        // Both values drop their fraction the same way as above, so "-3.7" counts
                        // as -3.
                        String minTemperatureBeforeDot1 = min.split("\\.")[0];
                        String maxTemperatureBeforeDot1 = max.split("\\.")[0];
                        minTempList.add(Integer.valueOf(minTemperatureBeforeDot1));
                        maxTempList.add(Integer.valueOf(maxTemperatureBeforeDot1));

                        int currentSmallest = 0;
                        int currentHighest = 0;
                        // Smallest and largest over the day's readings so far. Seeding from
                        // element 0 keeps the initial 0 out of the result, so minima 2, -1 and 4
                        // give -1.
                        for (int k = 0; k < minTempList.size(); k++) {
                            if (k == 0) {
                                currentSmallest = minTempList.get(k);
                            }

                            if (minTempList.get(k) < currentSmallest) {
                                currentSmallest = minTempList.get(k);
                            }
                        }
                        for (int l = 0; l < maxTempList.size(); l++) {
                            if (l == 0) {
                                currentHighest = maxTempList.get(l);
                            }

                            if (maxTempList.get(l) > currentHighest) {
                                currentHighest = maxTempList.get(l);
                            }
                        }
                        String small = String.valueOf(currentSmallest);
                        String high = String.valueOf(currentHighest);

                        // Only days 1 to 3 have labels. With minima from 9 to 12 and maxima from
                        // 10 to 17, the label reads "9°  |  17°".
                        if (day == 1) {
                            mSecondDayMinMax.setText(small + "°  |  " + high + "°");
                        }
                        if (day == 2) {
                            mThirdDayMinMax.setText(small + "°  |  " + high + "°");
                        }
                        if (day == 3) {
                            mFourthDayMinMax.setText(small + "°  |  " + high + "°");
                        }
                        Log.i("smallest", String.valueOf(currentSmallest));
                        Log.i("smallest", String.valueOf(currentHighest));
                    }

                    // The weather array is read for every entry, but only 15:00 entries pass the
                    // icon test below.
                    String weatherForecast = finalObject.getString("weather");
                    JSONArray jsonArray1 = new JSONArray(weatherForecast);

                    for (int j = 0; j < jsonArray1.length(); j++) {
                        JSONObject object1 = jsonArray1.getJSONObject(j);

                        String forecastDescription = object1.getString("description");
                        Log.i("Forecast", forecastDescription);
                        // Day icons use the 15:00 entries of the days that the 03:00 entries start
                        if (day > 0) {
                            // allowedCount stays true once set. Only 15:00 entries after the first
                            // next-day 03:00 entry get icons, at most three (dayCount 1 to 3).
                            allowedCount = true;
                        }
                        // dayCount advances once per icon placed, so the first three 15:00 entries
                        // after the first next-day 03:00 fill the second, third and fourth icons
                        // in order. If one 15:00 entry has several weather items, it uses up more
                        // than one slot.
                        if (dtPart.contains("15:00:00") && dayCount <= 3 && allowedCount) {
                            setIcon(forecastDescription, dayCount);
                            dayCount++;
                        }
                    }
                }

                // Weekday names come from the device calendar, today plus 1, 2 and 3 days, in
                // English, such as "Monday". They are set independently of the forecast entries
                // that filled the labels.
                GregorianCalendar calendar = new GregorianCalendar();
                GregorianCalendar calendar1 = new GregorianCalendar();
                GregorianCalendar calendar2 = new GregorianCalendar();
                calendar.add(GregorianCalendar.DATE, 1);
                calendar1.add(GregorianCalendar.DATE, 2);
                calendar2.add(GregorianCalendar.DATE, 3);
                mSecondDay.setText(new SimpleDateFormat("EEEE", Locale.ENGLISH).format(calendar.getTime()));
                mThirdDay.setText(new SimpleDateFormat("EEEE", Locale.ENGLISH).format(calendar1.getTime()));
                mFourthDay.setText(new SimpleDateFormat("EEEE", Locale.ENGLISH).format(calendar2.getTime()));

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs whether or not parsing succeeded.
            progressDialog.dismiss();
        }

    }

    /**
     * Maps a weather description to a drawable for one slot: 0 is the main icon, 1 to 3 are the
     * second to fourth day icons, and any other number changes nothing. The checks are separate
     * ifs, not else-ifs, so a later match overwrites an earlier one: "thunderstorm with heavy
     * rain" sets the drizzle, then the rain, then the lightning icon. A description that matches
     * none of them leaves the image as it was.
     */
    public void setIcon (String description, int dayNumber) {
        if(description.equals("drizzle") ||
                description.contains("rain")){
            if (dayNumber == 0) {
                mMainIconImage.setImageResource(R.drawable.clouddrizzlealt);
            }
            if (dayNumber == 1) {
                mSecondDayImage.setImageResource(R.drawable.clouddrizzlealt);
            }
            if (dayNumber == 2) {
                mThirdDayImage.setImageResource(R.drawable.clouddrizzlealt);
            }
            if (dayNumber == 3) {
                mFourthDayImage.setImageResource(R.drawable.clouddrizzlealt);
            }
        }
        // "light intensity shower rain" matches rain above and shower here, and ends with the
        // shower icon unless a later check also matches.
        if (description.contains("shower")) {
            if (dayNumber == 0) {
                mMainIconImage.setImageResource(R.drawable.clouddrizzle);
            }
            if (dayNumber == 1) {
                mSecondDayImage.setImageResource(R.drawable.clouddrizzle);
            }
            if (dayNumber == 2) {
                mThirdDayImage.setImageResource(R.drawable.clouddrizzle);
            }
            if (dayNumber == 3) {
                mFourthDayImage.setImageResource(R.drawable.clouddrizzle);
            }
        }
        // && binds tighter than ||, so this reads heavy OR (extreme AND rain). "heavy snow"
        // matches here, and then the snow check below replaces the icon with cloudsnow.
        if(description.contains("heavy") || description.contains("extreme") && description.contains("rain")) {
            if (dayNumber == 0) {
                mMainIconImage.setImageResource(R.drawable.cloudrain);
            }
            if (dayNumber == 1) {
                mSecondDayImage.setImageResource(R.drawable.cloudrain);
            }
            if (dayNumber == 2) {
                mThirdDayImage.setImageResource(R.drawable.cloudrain);
            }
            if (dayNumber == 3) {
                mFourthDayImage.setImageResource(R.drawable.cloudrain);
            }
        }
        // "freezing rain" passes the rain check first and ends with the hail icon set here.
        if(description.contains("freezing")) {
            if (dayNumber == 0) {
                mMainIconImage.setImageResource(R.drawable.cloudhailalt);
            }
            if (dayNumber == 1) {
                mSecondDayImage.setImageResource(R.drawable.cloudhailalt);
            }
            if (dayNumber == 2) {
                mThirdDayImage.setImageResource(R.drawable.cloudhailalt);
            }
            if (dayNumber == 3) {
                mFourthDayImage.setImageResource(R.drawable.cloudhailalt);
            }
        }
        // Only the exact text "clear sky" gives the sun; "few clouds" and similar descriptions
        // fall to the clouds check below.
        if(description.equals("clear sky")) {
            if (dayNumber == 0) {
                mMainIconImage.setImageResource(R.drawable.sun);
            }
            if (dayNumber == 1) {
                mSecondDayImage.setImageResource(R.drawable.sun);
            }
            if (dayNumber == 2) {
                mThirdDayImage.setImageResource(R.drawable.sun);
            }
            if (dayNumber == 3) {
                mFourthDayImage.setImageResource(R.drawable.sun);
            }
        }
        if(description.contains("clouds")) {
            if (dayNumber == 0) {
                mMainIconImage.setImageResource(R.drawable.cloud);
            }
            if (dayNumber == 1) {
                mSecondDayImage.setImageResource(R.drawable.cloud);
            }
            if (dayNumber == 2) {
                mThirdDayImage.setImageResource(R.drawable.cloud);
            }
            if (dayNumber == 3) {
                mFourthDayImage.setImageResource(R.drawable.cloud);
            }
        }
        if(description.contains("snow") || description.contains("sleet")) {
            if (dayNumber == 0) {
                mMainIconImage.setImageResource(R.drawable.cloudsnow);
            }
            if (dayNumber == 1) {
                mSecondDayImage.setImageResource(R.drawable.cloudsnow);
            }
            if (dayNumber == 2) {
                mThirdDayImage.setImageResource(R.drawable.cloudsnow);
            }
            if (dayNumber == 3) {
                mFourthDayImage.setImageResource(R.drawable.cloudsnow);
            }
        }
        // Each of these needs the whole description to equal one word or phrase, so a longer text
        // that merely contains "fog" gets no icon from this check.
        if(description.equals("mist") ||
                description.equals("smoke") ||
                description.equals("haze") ||
                description.equals("fog") ||
                description.equals("sand") ||
                description.equals("dust") ||
                description.equals("volcanic ash") ||
                description.equals("squalls")){
            if (dayNumber == 0) {
                mMainIconImage.setImageResource(R.drawable.cloudfogalt);
            }
            if (dayNumber == 1) {
                mSecondDayImage.setImageResource(R.drawable.cloudfogalt);
            }
            if (dayNumber == 2) {
                mThirdDayImage.setImageResource(R.drawable.cloudfogalt);
            }
            if (dayNumber == 3) {
                mFourthDayImage.setImageResource(R.drawable.cloudfogalt);
            }
        }
        if(description.equals("tornado")) {
            if (dayNumber == 0) {
                mMainIconImage.setImageResource(R.drawable.tornado);
            }
            if (dayNumber == 1) {
                mSecondDayImage.setImageResource(R.drawable.tornado);
            }
            if (dayNumber == 2) {
                mThirdDayImage.setImageResource(R.drawable.tornado);
            }
            if (dayNumber == 3) {
                mFourthDayImage.setImageResource(R.drawable.tornado);
            }
        }
        // Checked last, so any description containing "thunder" ends with the lightning icon,
        // whatever matched before.
        if(description.contains("thunder")) {
            if (dayNumber == 0) {
                mMainIconImage.setImageResource(R.drawable.cloudlightning);
            }
            if (dayNumber == 1) {
                mSecondDayImage.setImageResource(R.drawable.cloudlightning);
            }
            if (dayNumber == 2) {
                mThirdDayImage.setImageResource(R.drawable.cloudlightning);
            }
            if (dayNumber == 3) {
                mFourthDayImage.setImageResource(R.drawable.cloudlightning);
            }
        }
    }
}

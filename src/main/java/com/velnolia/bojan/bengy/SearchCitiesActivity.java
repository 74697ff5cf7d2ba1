/*
 * Lets the user pick the city for the weather screen, either by typing a name or by pressing a
 * locate button that reads the device's last known position. Both buttons start a DownloadTask
 * that fetches current-weather JSON over HTTP. Its onPostExecute picks a branch by whether the
 * shared latitude field is nonzero, stores the city in SharedPreferences under "cityname", sets
 * "firsttime" to "no", and opens MainActivity with the city in the "City Name" extra. onCreate
 * also gives the screen one of 22 backgrounds at random on each creation.
 */
package com.velnolia.bojan.bengy;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchCitiesActivity extends AppCompatActivity {

    //Adds the main UI elements of the activity
    private Button mLocationButton;
    private EditText mEnterCityName;
    private Button mSetCity;
    /**
     * Base context, used as the Toast context both in the click listeners and in DownloadTask
     * callbacks.
     */
    private Context mContext;
    private ConstraintLayout constraintLayout;

    private String cityName = "";

    /**
     * Opened in onCreate and written only by DownloadTask.onPostExecute after a successful lookup.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Starts as "yes" and is set to "no", then saved under "firsttime", once a city lookup
     * succeeds.
     */
    private String firstTimeOpened = "yes";

    //Latitude and longitude of the currentLocation of the user for when the "locate me" button is pressed
    double latitude = 0;
    /**
     * Both stay 0 until a locate press gets a fix; onPostExecute reads latitude to choose between
     * the located-city and typed-city branches.
     */
    double longitude = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Creates the UI
        setContentView(R.layout.activity_search_cities);
        mEnterCityName = findViewById(R.id.enterCityEditText);
        mLocationButton = findViewById(R.id.locateButton);
        mSetCity = findViewById(R.id.setCityButton);
        mContext = getBaseContext();

        //Sets what to do when "locate button" is pressed
        mLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //All next code is used to access your location to show you info about your current location
                LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                // With an empty Criteria and enabledOnly set to false, a provider name can come
                // back even when that provider is switched off.
                String bestProvider = lm.getBestProvider(criteria, false);
                // If neither fine nor coarse permission is granted, only fine is requested
                // (request code 1) and this press ends there, so the user must press again after
                // granting.
                if (ActivityCompat.checkSelfPermission(SearchCitiesActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(SearchCitiesActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(SearchCitiesActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                } else {
                    // Returns the provider's cached fix and does not request a new one, so it is
                    // null when that provider has no earlier fix.
                    Location location = lm.getLastKnownLocation(bestProvider);
                    if (location == null) {
                        Toast.makeText(mContext, "We couldn't access your location. Try again or type in your city name.", Toast.LENGTH_SHORT).show();
                    } else {
                        longitude = location.getLongitude();
                        latitude = location.getLatitude();

                        DownloadTask task = new DownloadTask();
                        // Looks the weather up by coordinates in metric units; the city name comes
                        // back in the response and is read in onPostExecute.
                        task.execute("http://api.openweathermap.org/data/2.5/weather?lat=" + latitude + "&lon=" + longitude + "&appid=YOUR_OPENWEATHERMAP_API_KEY&units=metric");
                    }

                }
            }
        });

        // Private preferences file named after the package; the same keys are written in
        // onPostExecute.
        sharedPreferences = this.getSharedPreferences("com.velnolia.bojan.bengy", Context.MODE_PRIVATE);
        // Empty string when no city has been saved yet.
        cityName = sharedPreferences.getString("cityname", "");

        //Sets what to do when you type your city name and press button.
        mSetCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Grabs what you've typed in the EditText
                String enteredCityName = mEnterCityName.getText().toString();


                // Blank input sends no request and shows no message.
                if(!TextUtils.isEmpty(enteredCityName)) {


                    //Requests the weather for the typed city name
                    DownloadTask task = new DownloadTask();
                    // Uri.encode escapes the typed text for the query string, so "New York" is
                    // sent as "New%20York".
                    task.execute("http://api.openweathermap.org/data/2.5/weather?q=" + Uri.encode(enteredCityName) + "&appid=YOUR_OPENWEATHERMAP_API_KEY&units=metric");


                }

            }
        });

        Random rand = new Random();
        // nextInt(22) gives 0 to 21, so generationNum is 1 to 22, giving a random background on
        // each creation.
        int generationNum = rand.nextInt(22) + 1;

        constraintLayout = findViewById(R.id.background);
        // Maps 1 to 22 onto the drawables; from case 10 on the numbers no longer match, for
        // example case 10 sets background11 and case 22 sets background35.
        switch (generationNum) {
            case 1:
                constraintLayout.setBackgroundResource(R.drawable.background1);
                break;
            case 2:
                constraintLayout.setBackgroundResource(R.drawable.background2);
                break;
            case 3:
                constraintLayout.setBackgroundResource(R.drawable.background3);
                break;
            case 4:
                constraintLayout.setBackgroundResource(R.drawable.background4);
                break;
            case 5:
                constraintLayout.setBackgroundResource(R.drawable.background5);
                break;
            case 6:
                constraintLayout.setBackgroundResource(R.drawable.background6);
                break;
            case 7:
                constraintLayout.setBackgroundResource(R.drawable.background7);
                break;
            case 8:
                constraintLayout.setBackgroundResource(R.drawable.background8);
                break;
            case 9:
                constraintLayout.setBackgroundResource(R.drawable.background9);
                break;
            case 10:
                constraintLayout.setBackgroundResource(R.drawable.background11);
                break;
            case 11:
                constraintLayout.setBackgroundResource(R.drawable.background12);
                break;
            case 12:
                constraintLayout.setBackgroundResource(R.drawable.background14);
                break;
            case 13:
                constraintLayout.setBackgroundResource(R.drawable.background16);
                break;
            case 14:
                constraintLayout.setBackgroundResource(R.drawable.background21);
                break;
            case 15:
                constraintLayout.setBackgroundResource(R.drawable.background23);
                break;
            case 16:
                constraintLayout.setBackgroundResource(R.drawable.background24);
                break;
            case 17:
                constraintLayout.setBackgroundResource(R.drawable.background25);
                break;
            case 18:
                constraintLayout.setBackgroundResource(R.drawable.background26);
                break;
            case 19:
                constraintLayout.setBackgroundResource(R.drawable.background31);
                break;
            case 20:
                constraintLayout.setBackgroundResource(R.drawable.background32);
                break;
            case 21:
                constraintLayout.setBackgroundResource(R.drawable.background33);
                break;
            case 22:
                constraintLayout.setBackgroundResource(R.drawable.background35);
                break;
        }
    }

    //Handles the API request in the background
    public class DownloadTask extends AsyncTask<String, Void, String> {

        /**
         * Reads the whole response body as a string using the platform default charset, or returns
         * null on any IOException; an HTTP error status such as an unknown city makes
         * getInputStream throw, which is how a failed lookup reaches onPostExecute as null.
         */
        @Override
        protected String doInBackground(String... urls) {
            String result = "";
            URL url;
            HttpURLConnection urlConnection = null;
            try {
                // Only the first URL passed to execute is fetched.
                url = new URL(urls[0]);

                urlConnection = (HttpURLConnection) url.openConnection();


                InputStream in = urlConnection.getInputStream();

                InputStreamReader reader = new InputStreamReader(in);

                // read returns one char at a time and -1 at end of stream, which ends the loop.
                int data = reader.read();

                while (data != -1) {

                    char current = (char) data;

                    result += current;

                    data = reader.read();

                }

                return result;

            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        //Stores the found city and opens the main screen, or reports that the city was not found.
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A nonzero latitude means a locate press succeeded at some point, so the response is
            // parsed for the city name; otherwise the typed text is used.
            if (latitude != 0) {
                try {

                    if (result == null) {
                        Toast.makeText(mContext, "Your city was not found", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    JSONObject jsonObject = new JSONObject(result);

                    // The city name comes from the server's "name" field; if it is missing
                    // getString throws JSONException, which is only printed, so no Toast appears.
                    String locatedCityName = jsonObject.getString("name");
                    Intent i = new Intent(SearchCitiesActivity.this, MainActivity.class);
                    i.putExtra("City Name", locatedCityName);
                    // Each apply writes asynchronously in its own edit; the city and the
                    // first-time flag are saved separately.
                    sharedPreferences.edit().putString("cityname", locatedCityName).apply();
                    firstTimeOpened = "no";
                    sharedPreferences.edit().putString("firsttime", firstTimeOpened).apply();
                    // MainActivity is started without finishing this activity, so it stays on the
                    // back stack.
                    startActivity(i);
                    Toast.makeText(mContext, "Your city was found", Toast.LENGTH_SHORT).show();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {

                try {

                    // In this branch any non-null body counts as found; the response is not
                    // parsed.
                    if (result == null) {

                        Toast.makeText(mContext, "Your city was not found", Toast.LENGTH_SHORT).show();

                    } else {
                        // Uses the current EditText text rather than the server's spelling, so
                        // typing "paris" stores "paris".
                        Intent i = new Intent(SearchCitiesActivity.this, MainActivity.class);
                        i.putExtra("City Name", mEnterCityName.getText().toString());
                        sharedPreferences.edit().putString("cityname", mEnterCityName.getText().toString()).apply();
                        firstTimeOpened = "no";
                        sharedPreferences.edit().putString("firsttime", firstTimeOpened).apply();
                        startActivity(i);
                        Toast.makeText(mContext, "Your city was found", Toast.LENGTH_SHORT).show();

                    }


                } catch (Exception e) {

                    // Catches any failure while building the intent or saving, logs it and reports
                    // the city as not found.
                    e.printStackTrace();
                    Toast.makeText(mContext, "Your city was not found", Toast.LENGTH_SHORT).show();

                }
            }

        }
    }
}

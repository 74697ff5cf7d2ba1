/*
 * Draws the same weather widget as WeatherWidget, using the weather_widget_white layout instead.
 * It reads the saved Paper keys "currentTemp", "description", "cityName" and "minMax", chooses an
 * icon from the description, and fills the text views. A tap on the body opens MainActivity, and
 * the refresh button broadcasts an update to WeatherWidgetWhite for that widget id alone, so the
 * two providers refresh separately from the same stored data.
 */
package com.velnolia.bojan.bengy;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import io.paperdb.Paper;

/**
 * Implementation of App Widget functionality.
 */
public class WeatherWidgetWhite extends AppWidgetProvider {

    /**
     * Static and overwritten on every update; they belong to this class only, separate from
     * WeatherWidget's copies.
     */
    static String currentTemp = "";
    static String description = "";
    static String cityName ="";
    static String minMax = "";

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget_white);

        // Paper is initialised before any book() read, on every call.
        Paper.init(context);
        // Read without a default, unlike description, which falls back to "" so the lowercase
        // check below works when nothing was stored.
        currentTemp = Paper.book().read("currentTemp");
        description = Paper.book().read("description", "");
        String descriptionCheck = description.toLowerCase();
        Log.i("DES", descriptionCheck);
        cityName = Paper.book().read("cityName");
        minMax=Paper.book().read("minMax");

        // Every check runs in order and the last match sets the icon; for example "light snow"
        // matches only the snow check and shows cloudsnow, and with no match the layout's default
        // icon stays.
        if(descriptionCheck.equals("drizzle")||descriptionCheck.contains("rain"))
            views.setImageViewResource(R.id.widgetIcon, R.drawable.clouddrizzlealt);
        if(descriptionCheck.contains("shower"))
            views.setImageViewResource(R.id.widgetIcon, R.drawable.clouddrizzle);
        if(descriptionCheck.contains("heavy")||(descriptionCheck.contains("extreme")&&descriptionCheck.contains("rain")))
            views.setImageViewResource(R.id.widgetIcon, R.drawable.cloudrain);
        if(descriptionCheck.contains("freezing"))
            views.setImageViewResource(R.id.widgetIcon, R.drawable.cloudhailalt);
        if(descriptionCheck.equals("clear sky"))
            views.setImageViewResource(R.id.widgetIcon, R.drawable.sun);
        if(descriptionCheck.contains("clouds"))
            views.setImageViewResource(R.id.widgetIcon, R.drawable.cloud);
        if(descriptionCheck.contains("snow")||descriptionCheck.contains("sleet"))
            views.setImageViewResource(R.id.widgetIcon, R.drawable.cloudsnow);
        // Compared by exact equality, unlike the contains checks above.
        if(descriptionCheck.equals("mist")||descriptionCheck.equals("smoke")||descriptionCheck.equals("haze")||descriptionCheck.equals("fog")||descriptionCheck.equals("sand")||descriptionCheck.equals("dust")||descriptionCheck.equals("volcanic ash")||descriptionCheck.equals("squalls"))
            views.setImageViewResource(R.id.widgetIcon, R.drawable.cloudfogalt);
        if(descriptionCheck.equals("tornado"))
            views.setImageViewResource(R.id.widgetIcon, R.drawable.tornado);
        if(descriptionCheck.contains("thunder"))
            views.setImageViewResource(R.id.widgetIcon, R.drawable.cloudlightning);

        views.setTextViewText(R.id.cityName, cityName);
        views.setTextViewText(R.id.currentTempMax, currentTemp);
        views.setTextViewText(R.id.description, description);
        views.setTextViewText(R.id.minMax, minMax);


        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        views.setOnClickPendingIntent(R.id.widget, pendingIntent);
        // The refresh broadcast names this class, so it reaches this provider's onUpdate and not
        // WeatherWidget's.
        Intent intentUpdate = new Intent(context, WeatherWidgetWhite.class);
        intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        int[] idArray = new int[]{appWidgetId};
        intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idArray);

        // Request code is the widget id so each placed widget keeps its own update PendingIntent;
        // FLAG_UPDATE_CURRENT replaces the id extra.
        PendingIntent pendingUpdate = PendingIntent.getBroadcast(
                context, appWidgetId, intentUpdate,
                PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.refreshButton, pendingUpdate);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
            // One Toast per updated widget id.
            Toast.makeText(context, "Widget updated", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }
}

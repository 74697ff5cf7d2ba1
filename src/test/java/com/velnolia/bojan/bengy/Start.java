/*
 * Acts as a launcher while running as a JUnit test. After the launch it follows one pending start
 * request, so a first start ends on the search screen. It then optionally searches and prints a
 * text dump of the top screen and the last toast. It asserts nothing, so its only failure is a
 * runUntil timeout.
 */
package com.velnolia.bojan.bengy;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (the phone here), run by the README's start command: it starts
 * the weather service stand-in, launches the app as its launcher icon does and prints the screen
 * on top. Given -Dcity=NAME, it types the city into the search screen and presses Set city first.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Rule
    public final TestRule mWeatherService = Phone.weatherService();

    @Test
    public void start() throws Exception {
        Activity top = Phone.launch();
        Phone.runUntil(Phone::downloadsEnded);
        Activity next = Phone.next(top);
        // next is null when the launched screen started nothing, and then the launched screen
        // stays on top.
        top = next == null ? top : next;

        String city = System.getProperty("city");
        // The city is typed only when the search screen is on top; on a later start, which lands
        // on the weather screen, the property is ignored.
        if (city != null && top instanceof SearchCitiesActivity) {
            Phone.search(top, city);
            next = Phone.next(top);
            top = next == null ? top : next;
            // Waits for the weather screen's downloads, so the printout shows their results rather
            // than the loading state.
            Phone.runUntil(Phone::downloadsEnded);
        }

        System.out.println("On top: " + top.getClass().getSimpleName());
        // android.R.id.content is the frame holding the activity's layout; print skips the frame's
        // own line and walks its children.
        print(top.getWindow().getDecorView().findViewById(android.R.id.content));
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void print(View view) {
        // Views without an id, and the content frame, print nothing themselves, but their children
        // are still visited.
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
            String name = view.getResources().getResourceEntryName(view.getId());
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                // An empty field that has a hint prints the hint marked "(hint)"; any other
                // TextView prints its text, even when empty.
                System.out.println("  " + name + ": " + (text.length() > 0 || text.getHint() == null ? text.getText() : "(hint) " + text.getHint()));
            } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
                int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
                // A resource id of zero or less means no resource is known, and it prints as ?.
                System.out.println("  " + name + ": image " + (image > 0 ? view.getResources().getResourceEntryName(image) : "?"));
            } else if (view.getBackground() != null) {
                int image = shadowOf(view.getBackground()).getCreatedFromResId();
                System.out.println("  " + name + ": background " + (image > 0 ? view.getResources().getResourceEntryName(image) : "?"));
            }
        }
        // Children are visited depth-first in layout order, so the lines follow the screen's view
        // tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

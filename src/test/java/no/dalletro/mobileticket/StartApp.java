/*
 * Starts a fresh server and prints its URL, then runs ActivitySplash until it starts another
 * activity. It builds that activity from the recorded intent and prints every visible, non-empty
 * text on its screen. It asserts nothing; it only shows where a start lands.
 */
package no.dalletro.mobileticket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import no.dalletro.mobileticket.ui.phone.ActivitySplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, as the README runs it (not part of the test suite): the stand-in server, then the
 * launcher ActivitySplash in Robolectric until it opens the next screen, whose texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server at " + StandIn.server().url());
        Robolectric.buildActivity(ActivitySplash.class).setup();
        StandIn.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The class is taken from the intent, so whichever screen the splash chose is the one
        // built.
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        // StandIn.await always idles the looper at least once, so a true condition runs one 20 ms
        // step and lets posted work finish before printing.
        StandIn.await(() -> true);
        System.out.println("Screen: " + screen.getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Walks depth-first in child order. Hidden views and empty texts are skipped; isShown also
        // checks ancestors, so children of a hidden group print nothing.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

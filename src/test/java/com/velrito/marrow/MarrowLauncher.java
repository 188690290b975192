package com.velrito.marrow;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts Marrow with Robolectric as the Android host, as the manifest does; plain `mvn test` leaves
 * it out. `mvn test -Dtest=MarrowLauncher -Dsite=URL [-Dusername=NAME -Dpassword=PASSWORD]
 * [-Dname=NAME]` stores the settings, starts MarrowActivity, types the name and presses Go, then
 * prints each screen the app opened and each row of the list.
 */
@RunWith(RobolectricTestRunner.class)
public class MarrowLauncher {
    /** Runs the main looper, where AsyncTask results land, until done or about ten seconds pass. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Stores the settings (a null one is left unset) and starts MarrowActivity. */
    static MarrowActivity start(String site, String username, String password) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("site", site).putString("username", username)
                .putString("password", password).commit();
        return Robolectric.buildActivity(MarrowActivity.class).setup().get();
    }

    @Test
    public void launch() throws InterruptedException {
        MarrowActivity activity = start(System.getProperty("site"), System.getProperty("username"),
                System.getProperty("password"));
        ShadowActivity screens = shadowOf(activity);
        ListView list = activity.findViewById(R.id.linkList);
        int[] changes = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            public void onChanged() { changes[0]++; }
        });
        if (System.getProperty("password") != null) {
            idleUntil(() -> changes[0] > 0 || screens.peekNextStartedActivity() != null);
        }
        if (System.getProperty("name") != null) {
            int before = changes[0];
            ((TextView) activity.findViewById(R.id.userName)).setText(System.getProperty("name"));
            activity.findViewById(R.id.go).performClick();
            idleUntil(() -> changes[0] > before);
        }
        for (Intent opened; (opened = screens.getNextStartedActivity()) != null; ) {
            System.out.println("opened: " + opened.getComponent().getClassName());
        }
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(null, i, i);
            System.out.println(list.getItemAtPosition(i) + "\t" + screens.getNextStartedActivity().getData());
        }
    }
}

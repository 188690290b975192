package com.velrito.marrow;

import static com.velrito.marrow.MarrowLauncher.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarrowActivityTest {
    private static Process linkServer;
    private static String site;

    @BeforeClass
    public static void startLinkServer() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        linkServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/LinkServer.java", "stubs/links.txt", String.valueOf(port)).start();
        new BufferedReader(new InputStreamReader(linkServer.getInputStream())).readLine();
        site = "http://localhost:" + port;
    }

    @AfterClass
    public static void stopLinkServer() {
        linkServer.destroy();
    }

    private static MarrowActivity start(String username, String password) {
        return MarrowLauncher.start(site, username, password);
    }

    private static List<String> titles(MarrowActivity activity) throws InterruptedException {
        ListView list = activity.findViewById(R.id.linkList);
        idleUntil(() -> list.getCount() > 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) titles.add(list.getItemAtPosition(i).toString());
        return titles;
    }

    private static MarrowActivity lookUp(String name) {
        MarrowActivity activity = start(null, null);
        ((TextView) activity.findViewById(R.id.userName)).setText(name);
        activity.findViewById(R.id.go).performClick();
        return activity;
    }

    @Test
    public void marrowAppIsTheApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MarrowApp);
    }

    @Test
    public void goListsTitlesOfTrimmedName() throws Exception {
        assertEquals(Arrays.asList("The garden", "Tea \"party\" notes"), titles(lookUp("  alice ")));
    }

    @Test
    public void keyboardActionLooksUpUnlessNameIsEmpty() throws Exception {
        MarrowActivity activity = start(null, null);
        TextView name = activity.findViewById(R.id.userName);
        TextView.OnEditorActionListener action = shadowOf(name).getOnEditorActionListener();
        assertFalse(action.onEditorAction(name, EditorInfo.IME_ACTION_GO, null));
        name.setText(" bob");
        assertTrue(action.onEditorAction(name, EditorInfo.IME_ACTION_GO, null));
        assertEquals(Arrays.asList("Tools of the trade"), titles(activity));
    }

    @Test
    public void tappingRowOpensItsUrl() throws Exception {
        MarrowActivity activity = lookUp("alice");
        titles(activity);
        ((ListView) activity.findViewById(R.id.linkList)).performItemClick(null, 1, 1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://alice.example/tea", opened.getDataString());
    }

    @Test
    public void acceptedStartUpLoginListsSubscriptions() throws Exception {
        assertEquals(Arrays.asList("Tools of the trade", "Dave's home"),
                titles(start("alice", "wonderland")));
    }

    @Test
    public void startUpLoginWithoutStatusListsStoredUsersLinks() throws Exception {
        assertEquals(Arrays.asList("Dave's home"), titles(start("dave", "secret")));
    }

    @Test
    public void refusedLoginOpensLoginScreenWhichLogsInAgain() throws Exception {
        MarrowActivity activity = start("bob", "wrong");
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, opened).setup().get();
        ((TextView) login.findViewById(R.id.loginUserName)).setText(" bob ");
        ((TextView) login.findViewById(R.id.loginPassword)).setText("builder");
        login.findViewById(R.id.logIn).performClick();
        assertTrue(login.isFinishing());
        assertEquals(Arrays.asList("The garden", "Tea \"party\" notes"), titles(activity));
    }

    @Test
    public void settingsFromMenuReachMainScreen() throws Exception {
        MarrowActivity activity = MarrowLauncher.start(null, null, null);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        System.gc();
        for (String[] entry : new String[][] {{"username", "bob"}, {"site", site}, {"password", "builder"}}) {
            ((EditTextPreference) settings.findPreference(entry[0])).setText(entry[1]);
        }
        assertEquals(Arrays.asList("The garden", "Tea \"party\" notes"), titles(activity));
    }
}

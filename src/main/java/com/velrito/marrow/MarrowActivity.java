/*
 * Shows a list of link titles fetched as JSON from a configurable site, and tapping a title opens
 * its URL in a browser. Username, password and site are read from the default shared preferences
 * in onCreate and kept current by a change listener. When a password is stored, a logon request
 * runs first and its promise picks the next step. Otherwise nothing loads until a user name is
 * submitted. Both fetch tasks replace the contents of linkData, the list behind the adapter, on
 * the UI thread and then notify the adapter.
 */
package com.velrito.marrow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import us.monoid.json.JSONArray;
import us.monoid.json.JSONException;
import us.monoid.json.JSONObject;
import us.monoid.web.Resty;

public class MarrowActivity extends Activity {
    private TextView userNameText;
    private ListView linkList;
    private String username, marrowSite, password;
    public SharedPreferences sharedPref;
    // Held here because SharedPreferences keeps its listeners only weakly.
    private SharedPreferences.OnSharedPreferenceChangeListener spl;

    /**
     * Trims the typed name, fetches that user's links, and hides the soft keyboard. The name is
     * used only for this request and is not written to the username field or the preferences.
     */
    public void goButtonClicked(View view) {
        String userName = userNameText.getText().toString().trim();
        (new GetBoneTask()).execute(userName);
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(userNameText.getWindowToken(), 0);
    }

    /**
     * The adapter is built over this same list, so any change must be followed by
     * notifyDataSetChanged. It is cleared and refilled only in the tasks' onPostExecute, which
     * runs on the UI thread.
     */
    List<MarrowItem> linkData = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_marrow);
        userNameText = findViewById(R.id.userName);
        userNameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An empty field returns false so the editor action falls through to default
                // handling. Otherwise the action submits the name and is consumed.
                if (v.getText().length() != 0) {
                    goButtonClicked(v);
                    return true;
                }
                return false;
            }
        });
        linkList = findViewById(R.id.linkList);
        linkList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, linkData));

        linkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes linkData directly because the adapter wraps that same list.
                MarrowItem item = linkData.get(position);
                Log.i("Marrow", item.iUrl);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.iUrl));
                startActivity(browserIntent);

            }
        });
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // These defaults apply when nothing is stored: user "test", an empty password, and the
        // example site.
        username = sharedPref.getString("username", "test");
        password = sharedPref.getString("password", "");
        marrowSite = sharedPref.getString("site", "https://links.example");
        // The logon is attempted only when a password is stored, so a first launch shows an empty
        // list until a name is submitted.
        if (!password.equals("")) {
            Deferred<Boolean, Void, Void> waitForLogon = new DeferredObject<>();
            Promise<Boolean, Void, Void> logonPromise = waitForLogon.promise();
            (new LogonTask(waitForLogon)).execute();
            final Activity activity = this;
            // A true status loads subscriptions and a false status opens the login screen. A
            // rejection, which also happens when the request failed and left an empty result,
            // falls back to the stored user's public links.
            logonPromise.done( new DoneCallback<Boolean>() {
                public void onDone(Boolean success) {
                    if (success) {
                        (new GetSubscriptions()).execute();
                    } else {
                        startActivity(new Intent(activity, LoginActivity.class));
                    }
                }
                }).fail(new FailCallback<Void>() {
                    public void onFail(Void result) {
                        (new GetBoneTask()).execute(username);
                    }
                });

        }
        // Captured so the Intent inside the anonymous listener gets the activity as its context
        // rather than the listener.
        final Activity activity = this;
        spl = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                Log.i("marrow", key);
                // Username and site changes only update the fields. The list is not refetched
                // until the next request reads them.
                if (key.equals("username")){
                    username = sharedPreferences.getString("username", "");
                } else if (key.equals("password")) {
                    Log.i("marrow", "changing Password");
                    password = sharedPreferences.getString("password", "");
                    // A password change triggers a fresh logon. Only the done outcome is handled
                    // here, so a rejected logon does nothing.
                    Deferred<Boolean, Void, Void> waitForLogon = new DeferredObject<>();
                    Promise<Boolean, Void, Void> logonPromise = waitForLogon.promise();
                    (new LogonTask(waitForLogon)).execute();
                    logonPromise.done( new DoneCallback<Boolean>() {
                        public void onDone(Boolean result) {
                            if (result) {
                                (new GetSubscriptions()).execute();
                            } else {
                                startActivity(new Intent(activity, LoginActivity.class));
                            }
                        }
                    });
                }else if (key.equals("site")) {
                    marrowSite = sharedPreferences.getString("site", "https://links.example");
                }
            }
        };
        sharedPref.registerOnSharedPreferenceChangeListener(spl);
    }

    /**
     * Fetches the public link list of the user name passed to execute.
     */
    private class GetBoneTask extends AsyncTask<String, Void, JSONObject> {
        protected JSONObject doInBackground(String... user) {
            // On an IO or JSON failure this empty object is returned, and onPostExecute turns it
            // into an empty list.
            JSONObject result = new JSONObject();
            if (user != null) {
                try {
                    Resty r = new Resty();
                    // Only the first argument is used and is appended to the path encoded.
                    result = r.json(marrowSite.concat("/api/bones/u/").concat(Uri.encode(user[0]))).toObject();
                } catch (IOException | JSONException e) {
                    Log.e("marrow", e.getMessage());
                } finally {
                    Log.i("marrow", result.toString());
                }
            }
            return result;
        }

        protected void onPostExecute(JSONObject result) {
            // A response without a "marrow" array leaves data empty, so the list is cleared rather
            // than kept.
            ListView linkList = findViewById(R.id.linkList);
            JSONArray data = new JSONArray();
            try {
                data = result.getJSONArray("marrow");
            } catch (JSONException e) {
                Log.i("marrow", "unexpected JSONException");
                e.printStackTrace();
                Log.d("marrow", result.toString());
            }
            // The list is cleared before adding so that each result replaces the previous one
            // instead of appending to it.
            linkData.clear();
            for (int x = 0; x < data.length(); x++) {
                try {
                    // An entry missing "title" or "url" is skipped alone, and the remaining
                    // entries are still shown.
                    linkData.add(new MarrowItem(data.getJSONObject(x).getString("title"), data.getJSONObject(x).getString("url")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ((ArrayAdapter)linkList.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Fetches the subscription list from a fixed path with no user segment. It is started with no
     * arguments, and its parsing matches GetBoneTask.
     */
    private class GetSubscriptions extends AsyncTask<String, Void, JSONObject> {
        protected JSONObject doInBackground(String... user) {
            JSONObject result = new JSONObject();
            if (user != null && password != "") {
                try {
                    Resty r = new Resty();
                    result = r.json(marrowSite.concat("/api/bones/subscriptions")).toObject();
                } catch (IOException | JSONException e) {
                    Log.e("marrow", e.getMessage());
                } finally {
                    Log.i("marrow", result.toString());
                }
            }
            return result;
        }

        protected void onPostExecute(JSONObject result) {
            ListView linkList = findViewById(R.id.linkList);
            JSONArray data = new JSONArray();
            try {
                data = result.getJSONArray("marrow");
            } catch (JSONException e) {
                Log.i("marrow", "unexpected JSONException");
                e.printStackTrace();
                Log.d("marrow", result.toString());
            }
            linkData.clear();
            for (int x = 0; x < data.length(); x++) {
                try {
                    linkData.add(new MarrowItem(data.getJSONObject(x).getString("title"), data.getJSONObject(x).getString("url")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ((ArrayAdapter)linkList.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Posts the current username and password as a JSON body to the login endpoint, then settles
     * the given deferred from the reply's "status" field.
     */
    private class LogonTask extends AsyncTask<String, Integer, JSONObject> {
        Deferred taskDeferred;
        public LogonTask(Deferred d) { taskDeferred = d; }
        /**
         * The fields are read when the background work runs, so a preference change made before
         * that point is included.
         */
        protected JSONObject doInBackground(String... ignored) {
            JSONObject result = new JSONObject();
            JSONObject postData;
            try{
                Log.i("marrow", "getting");
                HashMap<String, String> authInfo = new HashMap<>();
                authInfo.put("username", username);
                authInfo.put("password", password);
                postData = new JSONObject(authInfo);
                Resty r = new Resty();
                // Passing Resty.content sends postData as the request body to the login URL.
                result = r.json(marrowSite.concat("/api/user/login"), Resty.content(postData)).toObject();
                Log.i("marrow", "gotten");
            }
            catch (IOException | JSONException e){
                Log.i("marrow", "fail!");
                Log.e("marrow", e.getLocalizedMessage());
            }

            // After a failure this empty object has no "status", so onPostExecute rejects the
            // deferred.
            return result;
        }
        /**
         * The deferred is settled here on the UI thread, so the done and fail callbacks can start
         * tasks and activities directly.
         */
        protected void onPostExecute(JSONObject result){
            try {
                boolean success = result.getBoolean("status");
                taskDeferred.resolve(success);
            } catch (JSONException e) {
                e.printStackTrace();
                // Missing or non-boolean "status" rejects with no value, as the fail callback is
                // typed Void.
                taskDeferred.reject(null);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_marrow, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Holds one link's title and URL. The adapter shows each row as the title returned by
     * toString, and a click opens iUrl.
     */
    private class MarrowItem {

        public MarrowItem(String title, String url)
        {
            iTitle = title;
            iUrl = url;
        }
        public String toString() {
            return iTitle;
        }
        public String iTitle;
        public String iUrl;
    }
}

/*
 * Shows the action menu for one company from Helpers.companiesList and starts the screen for each
 * entry. The company index comes from an intent extra and is kept in the static companyPosition,
 * alongside the static prevStreamingID, so both outlive a single instance. When the stored report
 * access value is 0, the Reports row is dropped and isReport shifts taps by one so positions still
 * match stringList. When List.isSingle is set, the screen also gets a custom title bar with a
 * status indicator and a logout menu. It then refreshes the company data by replaying the stored
 * login through fetchData, which in turn calls fetchStatus. Calling needs CALL_PHONE; video
 * streaming needs CAMERA, then RECORD_AUDIO. onRequestPermissionsResult resumes either action once
 * its permission is granted.
 */
package com.norrirex.android.rosssuperpc.Activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norrirex.android.rosssuperpc.Adapters.ClickListener;
import com.norrirex.android.rosssuperpc.Adapters.ListAdapter;
import com.norrirex.android.rosssuperpc.Adapters.ListTouchListener;
import com.norrirex.android.rosssuperpc.Helpers.AppController;
import com.norrirex.android.rosssuperpc.Helpers.Helpers;
import com.norrirex.android.rosssuperpc.Models.AppConfig;
import com.norrirex.android.rosssuperpc.Models.AppPreferences;
import com.norrirex.android.rosssuperpc.Models.Item;
import com.norrirex.android.rosssuperpc.R;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuSelection extends AppCompatActivity {
    private java.util.List<Item> menuList;
    private RecyclerView list;
    private ListAdapter adapter;
    /**
     * Static, so the last chosen company is the fallback when the intent carries no position.
     */
    private static int companyPosition;
    /**
     * Streaming ID of the shown company; fetchData uses it to find the same company again after
     * refilling the list, whose order may change.
     */
    private static String prevStreamingID = "";
    private SharedPreferences logoutPrefs;
    private ImageView img;
    private ActionBar actionBar;
    private TextView call;

    /**
     * Order matters: click handling maps positions 0 to 4 onto these entries, and the email range
     * ends before the last entry through stringList.length - 1.
     */
    private String[] stringList = {"Reports","Order Paper and Ink","Submit Menu Changes",
            "Submit Support Issue","Enable Video Streaming"};
    /**
     * False when the Reports row was removed; the click handler then adds one to each tapped
     * position.
     */
    private boolean isReport = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_selection);
        list = (RecyclerView) findViewById(R.id.menu_selection_list);
        logoutPrefs = getSharedPreferences(AppPreferences.LoginPref,MODE_PRIVATE);
        call = (TextView) findViewById(R.id.call_us);
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 3; onRequestPermissionsResult places the call once this permission
                // is granted.
                if (ActivityCompat.checkSelfPermission(MenuSelection.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MenuSelection.this, new String[]{Manifest.permission.CALL_PHONE}, 3);
                } else {
                    Intent dial = new Intent(Intent.ACTION_CALL, Uri.parse("tel:(555) 555-0100"));
                    startActivity(dial);
                }
            }
        });

        // The static value is the default, so reopening without the extra keeps the previous
        // company.
        companyPosition = getIntent().getIntExtra(AppConfig.selectedItemPosition,companyPosition);

        // Title and streaming ID are read only when companies exist; with an empty list the
        // previous streaming ID stays in place.
        if(Helpers.companiesList.size()>0) {
            setTitle(Helpers.companiesList.get(companyPosition).getName());
            prevStreamingID = Helpers.companiesList.get(companyPosition).getStreamingID();
        }

        menuList = new ArrayList<>();
        for (int i = 0; i < stringList.length; i++) {
            Item item = new Item();
            item.setName(stringList[i]);
            menuList.add(item);
        }

        // Same preference file as logoutPrefs; LoginActivity and fetchData store the access value
        // there.
        SharedPreferences access = getSharedPreferences(AppPreferences.LoginPref, MODE_PRIVATE);

        // Example: access 0 leaves four rows starting at Order Paper and Ink; a tap on row 0
        // becomes position 1.
        if (access.getInt(AppPreferences.access, 0) == 0){
            menuList.remove(0);
            isReport = false;
        }else isReport = true;

        // Single-company mode replaces the up arrow with a custom title bar holding the status
        // indicator.
        if (List.isSingle) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            ViewGroup v = (ViewGroup) getLayoutInflater().inflate(R.layout.titlebar_custom_layout, null);

            actionBar = getSupportActionBar();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);

            actionBar.setCustomView(v);
            // img is found only in this branch, and fetchStatus, the only code that sets its
            // image, is reached only through fetchData, which also runs only here.
            img = (ImageView) (findViewById(R.id.indicator_icon_bar));

            // Replays the stored email and password so the company list, access value and status
            // are refreshed without a new sign-in.
            fetchData(AppConfig.entryPtValue, logoutPrefs.getString(AppPreferences.email, ""), logoutPrefs.getString(AppPreferences.password, ""));
        }

        // The adapter's own click callbacks do nothing; taps are handled by the touch listener
        // added below.
        adapter = new ListAdapter(menuList, true, false, new ClickListener() {
            @Override
            public void onPositionClicked(int position, View v) {
            }

            @Override
            public void onLongClicked(int position) {
            }
        });

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        list.setLayoutManager(mLayoutManager);
        list.setItemAnimator(new DefaultItemAnimator());
        // Converts 16dp to pixels for the divider's left margin on this screen's density.
        float dividerMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .color(ContextCompat.getColor(this, R.color.outline))
                .size(1).margin((int) dividerMargin, 0)
                .build());
        list.setAdapter(adapter);

        list.addOnItemTouchListener(new ListTouchListener(getApplicationContext(), list, new ListTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Without report access the list starts at the second menu entry
                if(!isReport)
                    position++;

                // Reports opens only when the company's stored status equals connected_status;
                // otherwise a dialog asks the user to bring the server online.
                if (position == 0) {
                    if (Helpers.companiesList.get(companyPosition).getStatus().equals(AppConfig.connected_status))
                        startActivity(new Intent(MenuSelection.this, ReportsActivity.class).putExtra(AppConfig.selectedItemPosition, companyPosition));
                    else {
                        AlertDialog.Builder alertBox = new AlertDialog.Builder(MenuSelection.this);
                        alertBox.setMessage("Please make sure your main POS server is online and connected to internet");
                        alertBox.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {

                            }
                        });
                        alertBox.setCancelable(false);
                        alertBox.show();
                    }
                }
                if (position == 1) {
                    startActivity(new Intent(MenuSelection.this, OrderListActivity.class).putExtra(AppConfig.selectedItemPosition, companyPosition));
                } else if (position > 1 && position < stringList.length - 1) {
                    String subject = Helpers.companiesList.get(companyPosition).getName();

                    if (position == 2) {
                        subject = "Menu Changes - " + Helpers.companiesList.get(companyPosition).getName();
                    } else if (position == 3) {
                        subject = "Support Issue - " + Helpers.companiesList.get(companyPosition).getName();
                    }
                    startActivity(new Intent(MenuSelection.this, EmailActivity.class).putExtra("subject", subject).
                            putExtra("pos", position).putExtra(AppConfig.selectedItemPosition, companyPosition));

                } else if (position == 4) {
                    // Camera is checked before audio, both under code 2; a camera grant continues
                    // to the audio check in onRequestPermissionsResult.
                    if (ActivityCompat.checkSelfPermission(MenuSelection.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MenuSelection.this, new String[]{Manifest.permission.CAMERA}, 2);
                    } else if (ActivityCompat.checkSelfPermission(MenuSelection.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MenuSelection.this, new String[]{Manifest.permission.RECORD_AUDIO}, 2);
                    } else {
                        startActivity(new Intent(MenuSelection.this, VideoStreamingActivity.class)
                                .putExtra(AppConfig.selectedItemPosition, companyPosition));
                    }
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    }

    /**
     * Posts the stored credentials to the login endpoint, refills companiesList and the access
     * value, and requests the shown company's status. Failed requests and malformed replies leave
     * the current data and indicator unchanged.
     */
    private void fetchData(final String entryPoint,final String email, final String pwd) {
        // Tag used to cancel the request
        String tag_string_req = "req_login";

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.LOGIN, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean status = jObj.getBoolean("status");

                    // Check the status node in json
                    if(status){
                        JSONArray comp = jObj.getJSONArray("companies");
                        // Cleared before refilling so the list mirrors the latest reply without
                        // duplicates.
                        Helpers.companiesList.clear();
                        for (int i = 0; i < comp.length(); i++) {
                            Item item = new Item();
                            item.setName(comp.getJSONObject(i).getString(AppConfig.name));
                            item.setStreamingID(comp.getJSONObject(i).getString(AppConfig.streaming_id));
                            item.setPhoneNumber(comp.getJSONObject(i).getString(AppConfig.business_number));
                            item.setStatus(AppConfig.discon_status);
                            Helpers.companiesList.add(item);
                        }
                        getSharedPreferences(AppPreferences.LoginPref, MODE_PRIVATE).edit().
                                putInt(AppPreferences.access, jObj.getInt(AppConfig.report_access)).apply();

                        // With one company its status is fetched at companyPosition; with several,
                        // the company whose streaming ID matches prevStreamingID is looked up, and
                        // if none matches no status request is sent.
                        int size = Helpers.companiesList.size();
                        if(size == 1){
                            String phoneNumber = Helpers.removeSpecialCharacters(Helpers.companiesList.get(companyPosition).getPhoneNumber());
                            fetchStatus(phoneNumber);
                        }else if(size>1) {
                            for (int i = 0; i < Helpers.companiesList.size(); i++) {
                                if(Helpers.companiesList.get(i).getStreamingID().equals(prevStreamingID)) {
                                    String phoneNumber = Helpers.removeSpecialCharacters(Helpers.companiesList.get(i).getPhoneNumber());
                                    fetchStatus(phoneNumber);
                                    break;
                                }
                            }
                        }


//                        Now store the company data in SharedPreferences
                        logoutPrefs.edit().
                                putString(AppPreferences.companies,Helpers.makeCommaSeparatedCompanyNames(0)).
                                putString(AppPreferences.companies_ids,Helpers.makeCommaSeparatedCompanyNames(1)).
                                putString(AppPreferences.phoneNumbers,Helpers.makeCommaSeparatedCompanyNames(2)).apply();

                    }
                } catch (JSONException e) {
                    // JSON error
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Posting parameters to login url
                Map<String, String> params = new HashMap<String, String>();
                params.put(AppConfig.entryPoint, entryPoint);
                params.put(AppConfig.email, email);
                params.put(AppConfig.password, pwd);

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }


    /**
     * Stores the reply on the company at companyPosition, then shows the green indicator when it
     * equals connected_status and the red one otherwise; errors and malformed replies change
     * nothing.
     */
    private void fetchStatus(String number) {
        // Tag used to cancel the request
        String tag_string_req = "req_company_status";

        StringRequest strReq = new StringRequest(Request.Method.GET,
                AppConfig.watcher_status_url+number, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);

                    // Read the company status from json
                    String comp_status = jObj.getString("stat");
                    Helpers.companiesList.get(companyPosition).setStatus(comp_status);

                    if(Helpers.companiesList.get(companyPosition).getStatus().equals(AppConfig.connected_status)){
                        img.setImageResource(R.drawable.green_indicator);
                    }else img.setImageResource(R.drawable.red_indicator);

                } catch (JSONException e) {
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu, and with it logout, exists only in single-company mode; returning
        // false shows no menu.
        if (List.isSingle) {
            getMenuInflater().inflate(R.menu.list_menu, menu);
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.logout) {
            // Clearing loginStatus makes LoginActivity show its form instead of skipping straight
            // to List.
            logoutPrefs.edit().putBoolean(AppPreferences.loginStatus,false).apply();
            finish();
            startActivity(new Intent(MenuSelection.this, LoginActivity.class));
        } else {
            // The home item closes this screen.
            if (item.getItemId() == android.R.id.home) {
                finish();
                return true;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 2 serves both camera and audio, so after any grant the audio permission is checked
        // again before video streaming starts.
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
//            permission granted
            if (ActivityCompat.checkSelfPermission(MenuSelection.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MenuSelection.this, new String[]{Manifest.permission.RECORD_AUDIO}, 2);
            } else {
                startActivity(new Intent(MenuSelection.this, VideoStreamingActivity.class).
                        putExtra(AppConfig.selectedItemPosition, companyPosition));
            }
        }else if (requestCode == 3 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Code 3 comes from the call button; the grant places the same call it would have made
            // directly.
            Intent dial = new Intent(Intent.ACTION_CALL, Uri.parse("tel:(555) 555-0100"));
            startActivity(dial);
        }
    }
}

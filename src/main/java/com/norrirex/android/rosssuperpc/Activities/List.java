/*
 * Shows the companies in Helpers.companiesList as a divided list and sends the user onward: a tap
 * opens MenuSelection for that position, and when exactly one company is known the list is skipped
 * and that company is opened directly. On each start with more than one company and a connection,
 * it logs in again with the saved email and password, rebuilds the list, then requests every
 * company's status in turn. After the last reply it refreshes the rows and either opens the lone
 * company or starts FetchStatusService to keep polling. Destroying the screen asks that service to
 * stop, and the options menu shows the version or logs out.
 */
package com.norrirex.android.rosssuperpc.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norrirex.android.rosssuperpc.Adapters.ClickListener;
import com.norrirex.android.rosssuperpc.Adapters.ListAdapter;
import com.norrirex.android.rosssuperpc.Adapters.ListTouchListener;
import com.norrirex.android.rosssuperpc.Helpers.AppController;
import com.norrirex.android.rosssuperpc.Helpers.ConnectionDetector;
import com.norrirex.android.rosssuperpc.Helpers.Helpers;
import com.norrirex.android.rosssuperpc.Models.AppConfig;
import com.norrirex.android.rosssuperpc.Models.AppPreferences;
import com.norrirex.android.rosssuperpc.Models.Item;
import com.norrirex.android.rosssuperpc.R;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class List extends AppCompatActivity {
    private RecyclerView list;
    private ListAdapter adapter;
    Date currentTime;
    SharedPreferences logoutPrefs;
    ConnectionDetector cd;
    /**
     * Static flag, set true when the list is skipped for a lone company and false when the user
     * taps a row.
     */
    public static boolean isSingle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        currentTime = Calendar.getInstance().getTime();
        logoutPrefs = getSharedPreferences(AppPreferences.LoginPref,MODE_PRIVATE);

        list = (RecyclerView)findViewById(R.id.list);
        // Rebuilds from the saved copy only after a login, and only if nothing is in memory yet,
        // so a list already in memory is not overwritten.
        if(getIntent().getBooleanExtra("isLogin",false)&&Helpers.companiesList.size()==0) {
            separateCompanies();
        }
        cd = new ConnectionDetector(getApplicationContext());
        adapter = new ListAdapter(Helpers.companiesList, false, false, new ClickListener() {
            @Override
            public void onPositionClicked(int position, View v) {

            }

            @Override
            public void onLongClicked(int position) {

            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        list.setLayoutManager(layoutManager);
        list.setItemAnimator(new DefaultItemAnimator());
        // 16 dp converted to pixels for the current screen density, used as the divider's left
        // inset with no right inset.
        float dividerMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        list.addItemDecoration(
                new HorizontalDividerItemDecoration.Builder(this)
                        .color(ContextCompat.getColor(this,R.color.outline))
                        .size(1)
                        .margin((int) dividerMargin,0)
                        .build());
        list.setAdapter(adapter);
        // Rows are handled through this touch listener; the adapter's own click callbacks above
        // are empty.
        list.addOnItemTouchListener(new ListTouchListener(getApplicationContext(), list, new ListTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                isSingle= false;
                startActivity(new Intent(List.this, MenuSelection.class).putExtra(AppConfig.selectedItemPosition,position));
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // With exactly one company, open it at position 0 and close this screen, so Back from that
        // screen does not return to a one-row list.
        if(Helpers.companiesList.size() ==1)
        {
            isSingle = true;
            startActivity(new Intent(List.this, MenuSelection.class).putExtra(AppConfig.selectedItemPosition,0));
            finish();
        }
        else
        {
            // Starts without a connection skip the refresh and keep whatever list is in memory.
            if((cd.isConnectingToInternet()))
                fetchData(AppConfig.entryPtValue,logoutPrefs.getString(AppPreferences.email,""),logoutPrefs.getString(AppPreferences.password,""));
            Log.e("onStart","Refresh data on Start");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.info)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(List.this);
            builder.setMessage("App Version 2.7");
            builder.show();
        }
        else if(item.getItemId() == R.id.logout)
        {
            logoutPrefs.edit().putBoolean(AppPreferences.loginStatus,false).apply();
            // everything goes, the password with it; a "Remember me" email stays for the next login
            SharedPreferences.Editor cleared = logoutPrefs.edit().clear();
            // The remember flag and email are read from the stored preferences before
            // cleared.apply(), so they still hold their values from before the clear.
            if(logoutPrefs.getBoolean(AppPreferences.remember,false))
                cleared.putBoolean(AppPreferences.remember,true).putString(AppPreferences.email,logoutPrefs.getString(AppPreferences.email,""));
            cleared.apply();
            finish();
            startActivity(new Intent(List.this,LoginActivity.class));
        }
        return true;
    }

    /**
     * The same login-and-rebuild step as in FetchStatusService, except that any error or malformed
     * reply is ignored. The list then stays as it was, and no status chain or service start
     * follows.
     */
    private void fetchData(final String entryPoint, final String email, final String pwd)
    {
        StringRequest postRequest = new StringRequest(Request.Method.POST, AppConfig.LOGIN,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(final String response) {
                        try {
                            JSONObject responseObj = new JSONObject(response);
                            if(responseObj.getBoolean("status"))
                            {
                                JSONArray companies = responseObj.getJSONArray("companies");
                                Helpers.companiesList.clear();
                                for (int i = 0; i < companies.length(); i++) {
                                    Item dataItem = new Item();
                                    dataItem.setName(companies.getJSONObject(i).getString(AppConfig.name));
                                    dataItem.setStreamingID(companies.getJSONObject(i).getString(AppConfig.streaming_id));
                                    dataItem.setPhoneNumber(companies.getJSONObject(i).getString(AppConfig.business_number));
                                    dataItem.setStatus(AppConfig.discon_status);
                                    Helpers.companiesList.add(dataItem);
                                }
                                // Keeps comma-separated copies that separateCompanies reads back
                                // after a later login.
                                getSharedPreferences(AppPreferences.LoginPref,MODE_PRIVATE).edit()
                                        .putString(AppPreferences.companies, Helpers.makeCommaSeparatedCompanyNames(0))
                                        .putString(AppPreferences.companies_ids, Helpers.makeCommaSeparatedCompanyNames(1))
                                        .putString(AppPreferences.phoneNumbers, Helpers.makeCommaSeparatedCompanyNames(2))
                                        .apply();

                                getSharedPreferences(AppPreferences.LoginPref,MODE_PRIVATE).edit().putInt(AppPreferences.access, responseObj.getInt(AppConfig.report_access)).apply();
                                if(Helpers.companiesList.size()>0) {
                                    // Begins the status chain at index 0; each reply requests the
                                    // next index.
                                    fetchStatus(Helpers.removeSpecialCharacters(Helpers.companiesList.get(0).getPhoneNumber()),0);
                                }
                            }
                        }
                        catch (JSONException e)
                        {

                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap();
                params.put(AppConfig.entryPoint, entryPoint);
                params.put(AppConfig.email, email);
                params.put(AppConfig.password, pwd);

                return params;
            }
        }; // stringRequest
        AppController.getInstance().addToRequestQueue(postRequest,"req_login");
    }

    private void fetchStatus(String companyNumber,final int index)
    {

        final Response.Listener<String> statusListener = new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(final String response) {
                        try {
                            JSONObject responseObj = new JSONObject(response);
                            String status = responseObj.getString("stat");
                            Helpers.companiesList.get(index).setStatus(status);
                        }
                        catch (JSONException e)
                        {

                        }
                        // Reached once, on the reply for the last index. For example, with four
                        // companies the reply for index 3 ends the chain.
                        if(index==Helpers.companiesList.size()-1)
                        {
                            Helpers.writeToFile("fetched companes: "+Helpers.makeCommaSeparatedCompanyNames(3)+"\n",List.this,"log2.txt");
                            // Statuses are shown only after the whole chain finishes, not company
                            // by company.
                            adapter.notifyDataSetChanged();
                            if(Helpers.companiesList.size() ==1)
                            {
                                isSingle = true;
                                startActivity(new Intent(List.this, MenuSelection.class).putExtra(AppConfig.selectedItemPosition,0));
                                finish();
                            }
                            else
                            {
                                // With more than one company, background polling takes over;
                                // startFetchService also clears any earlier stop request.
                                FetchStatusService.startFetchService(List.this);
                            }
                        }
                        else {
                            fetchStatus(Helpers.removeSpecialCharacters(Helpers.companiesList.get(index + 1).getPhoneNumber()), index + 1);
                        }
                    }
                };
        StringRequest postRequest = new StringRequest(Request.Method.GET, AppConfig.watcher_status_url+companyNumber, statusListener,
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // the company stays disconnected, and the chain goes on as for an unreadable reply
                        statusListener.onResponse("");
                    }
                }
        ); // stringRequest
        AppController.getInstance().addToRequestQueue(postRequest,"req_company_status"+index);
    }


    /**
     * Rebuilds the list by position, so the i-th name, id and number form one company. For
     * example, names "A,B", ids "7,9" and numbers "111,222" give two companies. The name string
     * sets the count, so the id and number strings must split into at least as many parts, and the
     * status string into no more.
     */
    private void separateCompanies()
    {
        String[] companyNames = logoutPrefs.getString(AppPreferences.companies,"").split(",");
        String[] companyIds = logoutPrefs.getString(AppPreferences.companies_ids,"").split(",");
        String[] companyNumbers = logoutPrefs.getString(AppPreferences.phoneNumbers,"").split(",");
        String[] companyStatus = logoutPrefs.getString(AppPreferences.companyStatus,"").split(",");
        Helpers.companiesList.clear();
        for(int i=0;i<companyNames.length;i++)
        {
            Item dataItem = new Item();
            dataItem.setName(companyNames[i]);
            dataItem.setStreamingID(companyIds[i]);
            dataItem.setPhoneNumber(companyNumbers[i]);
            Helpers.companiesList.add(dataItem);
        }
        // Statuses are applied by position to the companies just built; a shorter status string
        // leaves the later companies' status unset by this loop.
        for(int i=0;i<companyStatus.length;i++)
        {
            Helpers.companiesList.get(i).setStatus(companyStatus[i]);
        }
        Helpers.writeToFile("saved companes: "+Helpers.makeCommaSeparatedCompanyNames(3)+"\n",this,"log2.txt");
    }
    /**
     * The stop takes effect only when the service next plans a round, so a round already waiting
     * or running still completes. This also runs after the single-company branches call finish().
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        FetchStatusService.stopFetchService(List.this);
    }
}

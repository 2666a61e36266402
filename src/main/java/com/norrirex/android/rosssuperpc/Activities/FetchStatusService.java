/*
 * Keeps the shared company list in Helpers.companiesList fresh in the background. Once started, it
 * waits 30 seconds, posts the saved email and password to the login endpoint, rebuilds the list
 * and its saved copies from the reply, then asks for each company's status one request at a time.
 * The last status reply, or a failed or unreadable login reply, schedules the next 30-second wait,
 * so rounds never overlap. startFetchService clears the static stop flag and stopFetchService sets
 * it. The flag is only read when a round is about to be scheduled, which then calls stopSelf
 * instead.
 */
package com.norrirex.android.rosssuperpc.Activities;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norrirex.android.rosssuperpc.Helpers.AppController;
import com.norrirex.android.rosssuperpc.Helpers.Helpers;
import com.norrirex.android.rosssuperpc.Models.AppConfig;
import com.norrirex.android.rosssuperpc.Models.AppPreferences;
import com.norrirex.android.rosssuperpc.Models.Item;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchStatusService extends IntentService {
    private static final String ACTION_FOO = "com.norrirex.android.rosssuperpc.Activities.action.FOO";
    private static final String ACTION_BAZ = "com.norrirex.android.rosssuperpc.Activities.action.BAZ";
    private static final String EXTRA_PARAM1 = "email";
    private static final String EXTRA_PARAM2 = "pwd";


    static Intent intent;
    static Context thisContext;
    /**
     * Set by stopFetchService and cleared by startFetchService, and read only in
     * scheduleNextRound, so a stop request waits for the current round or pending wait to finish.
     */
    static boolean shouldStop;
    /**
     * The one pending round: each start and each round's end replaces it, so starts add no loops.
     */
    static Timer timer;
    /**
     * Login preferences opened in onHandleIntent; the timer task reads the saved email and
     * password from them at each round, so a changed password is picked up by the next round.
     */
    SharedPreferences logoutPrefs;

    public FetchStatusService() {
        super("FetchStatusService");
    }
    /**
     * Clears the stop flag before starting, so calling this after stopFetchService lets the next
     * round run instead of stopping.
     */
    public static void startFetchService(Context context) {
        Log.e("service called", "yes");
        thisContext = context;
        shouldStop = false;
        intent = new Intent(thisContext,FetchStatusService.class);
        context.startService(intent);
    }

    /**
     * Only raises the flag and cancels nothing, so one more scheduleNextRound call is needed
     * before stopSelf runs.
     */
    public static void stopFetchService(Context context) {
        shouldStop = true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            intent.getAction();
            logoutPrefs = getSharedPreferences(AppPreferences.LoginPref,MODE_PRIVATE);
            // Starts the first round after the 30-second delay rather than fetching at once.
            scheduleNextRound();
        }
    }

    private void handleActionFoo(String param1, String param2) {
       throw new UnsupportedOperationException("Not yet implemented");
    }

    private void scheduleNextRound() {
        // Cancelling first means only the newest timer can fire, whichever path called this.
        if(timer != null)
            timer.cancel();
        if(shouldStop)
        {
            Log.e("Stopping","ok");
            stopSelf();
        }
        else
        {
            timer = new Timer();
            // A one-shot delay of 30000 ms. The next round is planned only when this one ends, so
            // the 30 s gap runs from the end of a round, not from its start.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.e("fetch func called", "yes");
                    fetchData(AppConfig.entryPtValue,logoutPrefs.getString(AppPreferences.email,""),logoutPrefs.getString(AppPreferences.password,""));
                }
            },30000);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("onDest","service");
    }
    private void fetchData(final String entryPoint, final String email, final String pwd)
    {
        StringRequest postRequest = new StringRequest(Request.Method.POST, AppConfig.LOGIN,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(final String response) {
                        try {
                            JSONObject responseObj = new JSONObject(response);
                            // A false status leaves the list untouched and schedules nothing, so
                            // polling ends here until the service is started again.
                            if(responseObj.getBoolean("status"))
                            {
                                JSONArray companies = responseObj.getJSONArray("companies");
                                // Each company starts as disconnected; fetchStatus overwrites that
                                // only when its own reply parses.
                                Helpers.companiesList.clear();
                                for (int i = 0; i < companies.length(); i++) {
                                    Item dataItem = new Item();
                                    dataItem.setName(companies.getJSONObject(i).getString(AppConfig.name));
                                    dataItem.setStreamingID(companies.getJSONObject(i).getString(AppConfig.streaming_id));
                                    dataItem.setPhoneNumber(companies.getJSONObject(i).getString(AppConfig.business_number));
                                    dataItem.setStatus(AppConfig.discon_status);
                                    Helpers.companiesList.add(dataItem);
                                }
                                // Saved under the names, ids and phone-number keys, which
                                // List.separateCompanies later splits on commas to rebuild the
                                // list.
                                getSharedPreferences(AppPreferences.LoginPref,MODE_PRIVATE).edit()
                                        .putString(AppPreferences.companies, Helpers.makeCommaSeparatedCompanyNames(0))
                                        .putString(AppPreferences.companies_ids, Helpers.makeCommaSeparatedCompanyNames(1))
                                        .putString(AppPreferences.phoneNumbers, Helpers.makeCommaSeparatedCompanyNames(2))
                                        .apply();

                                // getInt throws if the reply lacks the access value; that goes to
                                // the catch below and still schedules the next round.
                                getSharedPreferences(AppPreferences.LoginPref,MODE_PRIVATE).edit().putInt(AppPreferences.access, responseObj.getInt(AppConfig.report_access)).apply();
                                // With no companies, no status chain starts, and so no next round
                                // is scheduled.
                                if(Helpers.companiesList.size()>0) {
                                    fetchStatus(Helpers.removeSpecialCharacters(Helpers.companiesList.get(0).getPhoneNumber()),0);
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            // A malformed login reply still keeps the loop alive by planning the
                            // next round.
                            scheduleNextRound();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        scheduleNextRound();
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
        AppController.getInstance().addToRequestQueue(postRequest,"req_fetchdata");
    }
    private void fetchStatus(String companyNumber,final int index)
    {
        // The tag carries the index, so each company's request gets its own tag, e.g.
        // req_company_status2 for the third company.
        final String tag_company_status_request = "req_company_status"+index;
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
                        // Example with three companies: the replies for index 0 and 1 start the
                        // requests for 1 and 2, and the reply for index 2 ends the round. Requests
                        // are chained, never sent in parallel, so statuses arrive in list order.
                        if(index==Helpers.companiesList.size()-1)
                        {
                            // all companies polled, schedule the next round
                            Log.e("round ends","start again");
                            scheduleNextRound();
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
                        // the company stays disconnected, and the round goes on as for an unreadable reply
                        statusListener.onResponse("");
                    }
                }
        ); // stringRequest
        AppController.getInstance().addToRequestQueue(postRequest,tag_company_status_request);
    }
}

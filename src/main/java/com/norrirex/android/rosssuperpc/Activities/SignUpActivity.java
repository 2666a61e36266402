/*
 * Collects an email and one or more restaurant names, and posts them as a multipart sign_up
 * message to AppConfig.send_email_url. The rows live in the static restaurantNames list. onCreate
 * resets that list, the add button grows it, and the adapter draws from it and reads isError.
 * Submitting checks the email, then the rows, and only then sends the request. The shared progress
 * dialog stays up until Volley answers, and a true status closes the screen.
 */
package com.norrirex.android.rosssuperpc.Activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norrirex.android.rosssuperpc.Adapters.RestaurantsAdapter;
import com.norrirex.android.rosssuperpc.Helpers.AppController;
import com.norrirex.android.rosssuperpc.Helpers.CustomMultipartRequest;
import com.norrirex.android.rosssuperpc.Helpers.Helpers;
import com.norrirex.android.rosssuperpc.Models.AppConfig;
import com.norrirex.android.rosssuperpc.R;
import com.norrirex.android.rosssuperpc.utils.ListViewUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for an account: an email and the names of the user's restaurants, one row each, sent to the
 * backend as a sign_up message.
 */
public class SignUpActivity extends AppCompatActivity {
    /**
     * One entry a restaurant row, shown and kept as typed by RestaurantsAdapter.
     */
    public static ArrayList<String> restaurantNames = new ArrayList<>();
    /**
     * Set when a row is empty, so that RestaurantsAdapter shows the row error on its next binding.
     */
    public static boolean isError = false;

    TextInputLayout email;
    ListView restaurants;
    RestaurantsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        email = (TextInputLayout) findViewById(R.id.signup_email_wrapper);
        restaurants = (ListView) findViewById(R.id.signup_restaurant_list);

        // The list and flag are static and outlive an earlier visit to this screen, so each
        // creation starts over with one empty row and no error.
        restaurantNames.clear();
        restaurantNames.add("");
        isError = false;
        adapter = new RestaurantsAdapter(this);
        restaurants.setAdapter(adapter);
        // The height covers only the rows present when it runs, so it is recomputed after every
        // added row.
        ListViewUtility.setListViewHeightBasedOnChildren(restaurants);

        findViewById(R.id.signup_add_restaurant_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restaurantNames.add("");
                adapter.notifyDataSetChanged();
                ListViewUtility.setListViewHeightBasedOnChildren(restaurants);
            }
        });
        findViewById(R.id.signup_submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because of the &&, the row check, which can set isError, runs only once the
                // email passes. An empty email shows its own error and leaves the rows untouched.
                if (validation(email.getEditText().getText().toString()) && checkRestaurantNames()) {
                    sendEmailRequestOnServer();
                }
            }
        });
        // pDialog is a single static slot, so this screen installs its own dialog before any
        // request calls showDialog or hideDialog.
        Helpers.pDialog = new ProgressDialog(this);
        Helpers.pDialog.setCancelable(false);
        Helpers.pDialog.setMessage("Please wait...");
    }

    /**
     * False when a row is still empty: isError is set and the rows refreshed, so that the error
     * shows.
     */
    private boolean checkRestaurantNames() {
        if (restaurantNames.contains("")) {
            isError = true;
            adapter.notifyDataSetChanged();
            return false;
        }
        return true;
    }

    private void sendEmailRequestOnServer() {
        Helpers.showDialog();
        Map<String, String> headers = new HashMap<String, String>();
        // CustomMultipartRequest drops this header and sends its own content type, which carries
        // the boundary.
        headers.put("Content-type", "multipart/form-data;");
        HashMap<String, File> mFileList = new HashMap<String, File>();
        Map<String, String> params = new HashMap<>();
        params.put("email_type", "sign_up");
        params.put("sender", email.getEditText().getText().toString());
        // One line per restaurant, in row order: rows "Bistro" and "Grill" give "Bistro\nGrill".
        params.put("body", TextUtils.join("\n", restaurantNames));

        CustomMultipartRequest multipartRequest = new CustomMultipartRequest(Request.Method.POST, SignUpActivity.this, AppConfig.send_email_url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A false status toasts the server's message and leaves the form as typed, so
                    // the user can edit it and submit again.
                    boolean status = response.getBoolean("status");
                    Helpers.hideDialog();
                    Toast.makeText(SignUpActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                    if (status) {
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached on a timeout, a connection failure, a non-2xx reply, or a reply that is
                // not JSON.
                Helpers.hideDialog();
                Toast.makeText(SignUpActivity.this, "Some error occured!!!", Toast.LENGTH_SHORT).show();
            }
        }, mFileList, params, headers);
        // 15000 ms timeout with one retry; the default multiplier of 1 doubles the second try's
        // timeout to 30000 ms, so the dialog can stay up about 45 s.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(multipartRequest, "send_sign_up_request");
    }

    private boolean validation(String value) {
        if (value.length() <= 0) {
            email.setError("Please enter your email");
            return false;
        }
        if (!value.matches("[a-zA-Z0-9._-]+@([a-zA-Z0-9-]+\\.)+[a-zA-Z]+")) {
            email.setError("Please enter email in correct format");
            return false;
        }
        // Switching the error off and on again clears a message left by an earlier failed check,
        // and keeps setError usable for the next one.
        email.setErrorEnabled(false);
        email.setErrorEnabled(true);
        return true;
    }
}

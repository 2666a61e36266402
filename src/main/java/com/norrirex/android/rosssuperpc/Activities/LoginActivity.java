/*
 * Signs a user in by posting email and password to the login endpoint, then requests each returned
 * company's status one at a time before opening the List screen. onCreate wires the views and asks
 * for storage write permission. It skips straight to List when a stored login flag is set. onClick
 * validates the fields and checks connectivity before performLogin runs. A successful reply
 * refills the shared Helpers.companiesList, saves credentials and company data in the login
 * preferences, and starts the fetchStatus chain at index 0. Each status reply advances the index
 * field until the last company, where nextActivity saves the statuses and finishes. Progress is
 * shown through the static Helpers.pDialog.
 */
package com.norrirex.android.rosssuperpc.Activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norrirex.android.rosssuperpc.Helpers.AppController;
import com.norrirex.android.rosssuperpc.Helpers.ConnectionDetector;
import com.norrirex.android.rosssuperpc.Helpers.Helpers;
import com.norrirex.android.rosssuperpc.Models.AppConfig;
import com.norrirex.android.rosssuperpc.Models.AppPreferences;
import com.norrirex.android.rosssuperpc.Models.Item;
import com.norrirex.android.rosssuperpc.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    TextInputLayout pwdEdit, emailEdit;
    Button loginBtn,signupBtn;
    TextView forgotPwd;
    SharedPreferences loginPrefs;
    CheckBox remember;
    /**
     * Index into Helpers.companiesList of the company whose status request is in flight;
     * fetchStatus sets it and both of its callbacks advance it, so only one status request is
     * outstanding at a time.
     */
    int index = 0;
    /**
     * Captured once in onCreate and written to log.txt at the top of each login response, so the
     * log records when this screen was created, not when the reply arrived.
     */
    Date currentTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        currentTime = Calendar.getInstance().getTime();

        pwdEdit = (TextInputLayout) findViewById(R.id.pwd_wrapper);
        emailEdit = (TextInputLayout) findViewById(R.id.email_wrapper);
        loginBtn = (Button) findViewById(R.id.login);
        signupBtn = (Button) findViewById(R.id.signup_btn);
        forgotPwd = (TextView) findViewById(R.id.forgot_pwd);
        remember = (CheckBox) findViewById(R.id.remember);

        loginBtn.setOnClickListener(this);
        signupBtn.setOnClickListener(this);
        forgotPwd.setOnClickListener(this);

        // The shared dialog is prepared here, but performLogin replaces it with a fresh one unless
        // it is already showing.
        Helpers.pDialog = new ProgressDialog(this);
        Helpers.pDialog.setCancelable(false);
        Helpers.pDialog.setMessage("Please wait...");


        // Asked on every creation and before the stored-login check, so the prompt can be raised
        // even when this screen finishes straight away.
        ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        /**
         * if user has logged in before go to List
         * */
        loginPrefs = getSharedPreferences(AppPreferences.LoginPref, MODE_PRIVATE);
        // isLogin true tells List the user was already signed in; both fresh-login paths below
        // pass false instead.
        if (loginPrefs.getBoolean(AppPreferences.loginStatus, false)) {
            startActivity(new Intent(LoginActivity.this, List.class).putExtra("isLogin",true));
            finish();
        }

        // With remember set, only the email field is prefilled; the stored password is not put
        // back.
        if(loginPrefs.getBoolean(AppPreferences.remember,false)){
            emailEdit.getEditText().setText(loginPrefs.getString(AppPreferences.email,""));
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.login){
            String email = emailEdit.getEditText().getText().toString(), pwd = pwdEdit.getEditText().getText().toString();
            if (validation(email, pwd)) {
//                    check for internet
                Boolean isInternetPresent = new ConnectionDetector(getApplicationContext()).isConnectingToInternet();
                // Connectivity is checked only after validation passes, so field errors still show
                // while offline.
                if(!isInternetPresent)
                    Toast.makeText(getBaseContext(), "Please check your internet connection!", Toast.LENGTH_LONG).show();
                else
                    performLogin(AppConfig.entryPtValue,email,pwd);
            }
        }else if(v.getId() == R.id.signup_btn){
            startActivity(new Intent(LoginActivity.this, SignUpActivity.class));
        }else if(v.getId() == R.id.forgot_pwd){
            startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
        }
    }

    /**
     * Posts entryPoint, email and pwd as form parameters to AppConfig.LOGIN under the tag
     * req_login; the response handler, not this method, decides which screen comes next.
     */
    private void performLogin(final String entryPoint,final String email, final String pwd) {
        // A dialog bound to this activity is built whenever the shared one is absent or hidden, so
        // an idle dialog from another screen is not reused; one that is already showing is kept.
        if(Helpers.pDialog == null || !Helpers.pDialog.isShowing()) {
            Helpers.pDialog = new ProgressDialog(this);
            Helpers.pDialog.setCancelable(false);
            Helpers.pDialog.setMessage("Please wait...");
        }
        Helpers.showDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.LOGIN, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean status = jObj.getBoolean("status");

                    // The timestamp line separates one login attempt from the next in log.txt.
                    Helpers.writeToFile(currentTime.toString()+"\n",LoginActivity.this,"log.txt");

                    // Check the status node in json
                    if(status){
                        Helpers.writeToFile("logn response true\n",LoginActivity.this,"log.txt");

                        // Every company starts as disconnected; its real status arrives later
                        // through fetchStatus.
                        JSONArray comp = jObj.getJSONArray("companies");
                        // Cleared first so a repeated login replaces the list instead of appending
                        // duplicates.
                        Helpers.companiesList.clear();
                        for (int i = 0; i < comp.length(); i++) {
                            Item item = new Item();
                            item.setName(comp.getJSONObject(i).getString(AppConfig.name));
                            item.setPhoneNumber(comp.getJSONObject(i).getString(AppConfig.business_number));
                            item.setStreamingID(comp.getJSONObject(i).getString(AppConfig.streaming_id));
                            item.setStatus(AppConfig.discon_status);
                            Helpers.companiesList.add(item);
                        }

                        Helpers.writeToFile("no of companes: "+Helpers.companiesList.size()+"\n",LoginActivity.this,"log.txt");

                        // Example: with three companies the chain starts at index 0 using the
                        // first company's cleaned number; with none, the user goes to List at once
                        // with no status requests.
                        if(Helpers.companiesList.size()>0){
                            String phoneNumber = Helpers.removeSpecialCharacters(Helpers.companiesList.get(0).getPhoneNumber());
                            fetchStatus(phoneNumber,0);
                        }else {
                            Helpers.hideDialog();
                            startActivity(new Intent(LoginActivity.this,List.class).putExtra("isLogin",false));
                            finish();
                        }

//                        Now store the user in SharedPreferences
                        loginPrefs.edit().putBoolean(AppPreferences.loginStatus,true).
                                putString(AppPreferences.companies,Helpers.makeCommaSeparatedCompanyNames(0)).
                                putString(AppPreferences.companies_ids,Helpers.makeCommaSeparatedCompanyNames(1)).
                                putString(AppPreferences.phoneNumbers,Helpers.makeCommaSeparatedCompanyNames(2)).
                                putString(AppPreferences.email,email).putString(AppPreferences.password,pwd).
                                putBoolean(AppPreferences.remember, remember.isChecked()).apply();

                        // Saved in a separate edit; MenuSelection reads this value, and 0 removes
                        // its Reports entry. The earlier edit stores the name, id and phone lists
                        // built from companiesList, which is already filled at that point.
                        loginPrefs.edit().putInt(AppPreferences.access,jObj.getInt(AppConfig.report_access)).apply();

                    }else{
                        // A false status must carry a message field for the toast; if it is
                        // absent, getString throws and the JSONException branch reports that
                        // instead.
                        Helpers.hideDialog();
                        // Error in login. Get the error message
                        String errorMsg = jObj.getString("message");
                        Toast.makeText(getApplicationContext(),
                                errorMsg, Toast.LENGTH_LONG).show();

                        Helpers.writeToFile("logn response false\n",LoginActivity.this,"log.txt");

                    }
                } catch (JSONException e) {
                    // JSON error
                    Helpers.hideDialog();

                    // A malformed reply hides the dialog and stays on this screen, with the
                    // parser's message logged and shown.
                    Helpers.writeToFile("logn excepton: "+e.getMessage()+"\n",LoginActivity.this,"log.txt");
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a timeout gets a fixed text; every other failure shows Volley's own
                // message.
                if(error instanceof TimeoutError){
                    Toast.makeText(getApplicationContext(),
                            "Request time out. Please try again", Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(getApplicationContext(),
                            error.getMessage(), Toast.LENGTH_LONG).show();
                }
                Helpers.hideDialog();
            }
        }) {

            // Called by Volley when the request body is built; the three values come from the
            // final parameters of performLogin.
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
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

    /**
     * Requests one company's status by appending its cleaned phone number to watcher_status_url;
     * the tag carries the index, e.g. req_company_status2 for the third company.
     */
    private void fetchStatus(String number,final int index) {
        // The callbacks read and increment this field rather than the parameter to choose the next
        // company.
        this.index = index;
        // Tag used to cancel the request
        String tag_string_req = "req_company_status"+index;

        StringRequest strReq = new StringRequest(Request.Method.GET,
                AppConfig.watcher_status_url+number, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);

                    // Read the company status from json
                    String comp_status = jObj.getString("stat");

                    // The reply's stat value replaces the disconnected default on that company.
                    Helpers.companiesList.get(LoginActivity.this.index).setStatus(comp_status);

                } catch (JSONException e) {
                    // A malformed reply leaves that company at its default status, but the chain
                    // still moves on.
                    Toast.makeText(LoginActivity.this,e.getMessage(),Toast.LENGTH_SHORT).show();
                }

                // Example with two companies: index 0 replies, 0 is not 1, so index becomes 1 and
                // the second request is sent; when it replies, 1 equals 1 and nextActivity runs.
                if(LoginActivity.this.index == Helpers.companiesList.size()-1){
                    nextActivity();
                }else {
                    LoginActivity.this.index++;
                    String number = Helpers.removeSpecialCharacters(Helpers.companiesList.get(LoginActivity.this.index).getPhoneNumber());
                    fetchStatus(number,LoginActivity.this.index);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(LoginActivity.this,error.getMessage(),Toast.LENGTH_SHORT).show();
                // A failed request hides the dialog, yet the chain continues to the next company
                // and nextActivity is still reached after the last one.
                Helpers.hideDialog();
                if(LoginActivity.this.index == Helpers.companiesList.size()-1){
                    nextActivity();
                }else {
                    LoginActivity.this.index++;
                    String number = Helpers.removeSpecialCharacters(Helpers.companiesList.get(LoginActivity.this.index).getPhoneNumber());
                    fetchStatus(number, LoginActivity.this.index);
                }
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    private boolean validation(String email, String password) {
        boolean valid = true;
        if (email.length() <= 0) {
            emailEdit.setError("Please enter your email");
            valid = false;
        } else {
            if (email.matches("[a-zA-Z0-9._-]+@([a-zA-Z0-9-]+\\.)+[a-zA-Z]+")) {
                // Turning the error off and back on clears the shown message while keeping the
                // layout ready for later errors.
                emailEdit.setErrorEnabled(false);
                emailEdit.setErrorEnabled(true);
            } else {
                emailEdit.setError("Please enter email in correct format");
                valid = false;
            }
        }

        if (password.length() <= 0) {
            pwdEdit.setError("Please enter your password");
            valid = false;
        } else {
            // Same clearing step for the password field.
            pwdEdit.setErrorEnabled(false);
            pwdEdit.setErrorEnabled(true);
        }

        return valid;
    }

    /**
     * Ends the status chain: stores the comma-joined value that selector 3 builds from
     * companiesList under companyStatus, opens List with isLogin false, logs the same value, and
     * closes this screen.
     */
    void nextActivity(){
        Helpers.hideDialog();
        loginPrefs.edit().putString(AppPreferences.companyStatus,Helpers.makeCommaSeparatedCompanyNames(3)).apply();
        startActivity(new Intent(LoginActivity.this,List.class).putExtra("isLogin",false));

        Helpers.writeToFile("status response true & companes: "+Helpers.makeCommaSeparatedCompanyNames(3)+"\n",LoginActivity.this,"log.txt");

        finish();
    }
}

/*
 * Lets a user ask for a password-reset email. The submit button checks the typed address against
 * an email pattern and, if it passes, sends it as a multipart POST while a shared progress dialog
 * blocks the screen. The server's message is shown as a toast, and the screen closes only when the
 * reply's status is true. A network error shows a generic toast and leaves the screen open.
 */
package com.norrirex.android.rosssuperpc.Activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norrirex.android.rosssuperpc.Helpers.AppController;
import com.norrirex.android.rosssuperpc.Helpers.CustomMultipartRequest;
import com.norrirex.android.rosssuperpc.Helpers.Helpers;
import com.norrirex.android.rosssuperpc.Models.AppConfig;
import com.norrirex.android.rosssuperpc.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {
    TextInputLayout email;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        this.email = (TextInputLayout)findViewById(R.id.forgot_email_wrapper);
        findViewById(R.id.forgot_submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Nothing is sent when validation fails; the field shows the error text instead.
               if(validation(email.getEditText().getText().toString()))
               {
                   sendEmailRequestOnServer();
               }
            }
        });
        findViewById(R.id.forgot_go_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The dialog lives in the static Helpers.pDialog and is built here, bound to this
        // activity, before any submit can show it. setCancelable(false) stops the user from
        // dismissing it while the request runs.
        Helpers.pDialog = new ProgressDialog(this);
        Helpers.pDialog.setCancelable(false);
        Helpers.pDialog.setMessage("Please wait...");
    }

    private void sendEmailRequestOnServer()
    {
        Helpers.showDialog();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-type", "multipart/form-data;");
        // The file map is empty, so the request carries only the two text fields.
        HashMap<String, File> mFileList = new HashMap<String, File>();
        Map<String, String> params = new HashMap<>();
        params.put("email_type","forgot_password");
        params.put("sender",email.getEditText().getText().toString());

        CustomMultipartRequest multipartRequest = new CustomMultipartRequest(Request.Method.POST, ForgotPasswordActivity.this, AppConfig.send_email_url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean status = response.getBoolean("status");
                    Helpers.hideDialog();
                    Toast.makeText(ForgotPasswordActivity.this,response.getString("message"), Toast.LENGTH_SHORT).show();
                    if(status)
                    {
                       finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Helpers.hideDialog();
                Toast.makeText(ForgotPasswordActivity.this, "Some error occured!!!", Toast.LENGTH_SHORT).show();
            }
        }, mFileList, params , headers);
        // A 15000 ms timeout with one retry, so the request is sent at most twice before the error
        // listener runs.
        DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(15000,
                1,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        multipartRequest.setRetryPolicy(defaultRetryPolicy);
        AppController.getInstance().addToRequestQueue(multipartRequest, "send_forgot_pwd_request");
    }

    private boolean validation(String value) {
        boolean flag = false;
        int valueLength = value.length();
        if (valueLength <= 0)
            email.setError("Please enter your email");
        else if(!value.matches("[a-zA-Z0-9._-]+@([a-zA-Z0-9-]+\\.)+[a-zA-Z]+"))
            email.setError("Please enter email in correct format");
        else {
            // Turning errors off and then on clears any earlier error message while leaving the
            // layout ready to show the next one.
            email.setErrorEnabled(false);
            email.setErrorEnabled(true);
            flag = true;
        }
        return flag;
    }
}

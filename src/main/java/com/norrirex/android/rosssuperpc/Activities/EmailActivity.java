/*
 * Collects a message plus photos from the camera or a gallery picker, then sends them with the
 * chosen company's streaming ID and the signed-in user's email. Attachments are kept as file URIs
 * in uris, which the AttachmentAdapter shows. The camera and the gallery both return through
 * onActivityResult, which tells them apart by request code. Sending runs validation, then a
 * connectivity check, then sendEmailRequestOnServer, which turns each URI into a file part named
 * file0, file1 and so on. The intent extra pos sets both the title and the email_type field.
 */
package com.norrirex.android.rosssuperpc.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norrirex.android.rosssuperpc.Adapters.AttachmentAdapter;
import com.norrirex.android.rosssuperpc.Helpers.AppController;
import com.norrirex.android.rosssuperpc.Helpers.ConnectionDetector;
import com.norrirex.android.rosssuperpc.Helpers.CustomMultipartRequest;
import com.norrirex.android.rosssuperpc.Helpers.Helpers;
import com.norrirex.android.rosssuperpc.Models.AppConfig;
import com.norrirex.android.rosssuperpc.Models.AppPreferences;
import com.norrirex.android.rosssuperpc.R;

import in.myinnos.awesomeimagepicker.activities.AlbumSelectActivity;
import in.myinnos.awesomeimagepicker.models.Image;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * Composes a menu-change or support message with photo attachments, posts it as multipart form
 * data, and closes once the server has it.
 */
public class EmailActivity extends AppCompatActivity  {

    private TextInputLayout email;
    private final String EMAIL_ADDRESS = "support@helpdesk.example";
    private String emailSubject;
    AttachmentAdapter adapter;
    ArrayList<String>attachments;
    private String attachmentFile;
    private ListView attachmentList;
    /**
     * Static, so the capture number survives across instances. openCamera increases it before
     * naming a file, and onActivityResult rebuilds the same name from it, so nothing else may
     * change it in between.
     */
    public static int count=0;
    Uri URI = null;
    /**
     * Request code for the camera; the gallery uses 2000 and the permission request uses 1.
     */
    int TAKE_PHOTO_CODE = 0;
    String dir="";
    /**
     * The most images one gallery pick may return; each pick adds to uris, so the total can exceed
     * this number.
     */
    private final int LIMIT=10;
    ArrayList<Image> images;
    /**
     * Every attachment as a file URI, in the order added; the adapter reads this same list.
     */
    ArrayList<Uri> uris = new ArrayList<>();
    String name = "";
    HttpEntity resEntity;
    private int pos = 0, companyPos=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email);
        // pos defaults to 2, which means menu changes; any other value is treated as a support
        // issue.
        pos = getIntent().getIntExtra("pos",2);
        companyPos = getIntent().getIntExtra(AppConfig.selectedItemPosition,0);
        setTitle(pos==2?"Menu Changes":"Support Issue");
        attachments = new ArrayList<>();
        email = (TextInputLayout) findViewById(R.id.email_field_wrapper);
        attachmentList = (ListView) findViewById(R.id.attachments);
        emailSubject = getIntent().getStringExtra("subject");
        // Camera photos go into picFolder under the public Pictures directory; mkdirs creates it
        // if it is absent.
        dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/picFolder/";
        new File(dir).mkdirs();
        adapter = new AttachmentAdapter(this,uris);
        attachmentList.setAdapter(adapter);

        findViewById(R.id.picture_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without camera permission, a request goes out with code 1, and
                // onRequestPermissionsResult opens the camera once the permission is granted.
                if (ActivityCompat.checkSelfPermission(EmailActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                   ActivityCompat.requestPermissions(EmailActivity.this, new String[]{android.Manifest.permission.CAMERA}, 1);
                } else {
                    openCamera();
                }
            }
        });

        //Progress Dialog
        Helpers.pDialog = new ProgressDialog(this);
        Helpers.pDialog.setCancelable(false);
        Helpers.pDialog.setMessage("Please wait...");

        findViewById(R.id.file_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGallery();
            }
        });

        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The message must pass validation before connectivity is checked.
                if(validation(email.getEditText().getText().toString())) {
                    ConnectionDetector cd = new ConnectionDetector(getApplicationContext());

                    Boolean isInternetPresent = cd.isConnectingToInternet(); // true or false
                    if (!isInternetPresent) {
                        // Internet Connection is not present
                        Toast.makeText(getBaseContext(), "Please check your internet connection!", Toast.LENGTH_LONG)
                                .show();
                    } else {
                        sendEmailRequestOnServer();
                    }
                }
            }
        });

    }

    private void sendEmailRequestOnServer() {
        // Rebuilt from uris on every send, so a retry after a failure sends the current
        // attachments. getPath gives the file path because every URI here uses the file scheme.
        attachments.clear();
        for (int i=0; i<uris.size();i++){
            attachments.add(uris.get(i).getPath());
        }

        Map<String,String> requestHeader = new HashMap<String,String>();
        requestHeader.put("Content-type", "multipart/form-data;");
        Map<String,File> requestParams = new HashMap<String,File>();
        for (int i=0; i<attachments.size();i++) {
            // Parts are named file0, file1 and so on, in uris order.
            requestParams.put("file"+i, new File(attachments.get(i)));
        }
        Map<String,String> map = new HashMap<String,String>();
        map.put("body", email.getEditText().getText().toString());
        map.put("subject", emailSubject);
        // Must agree with the title chosen in onCreate from the same pos.
        map.put("email_type", pos==2?"menu_changes":"support_issue");
        map.put("restaurant_id", Helpers.companiesList.get(companyPos).getStreamingID());
        SharedPreferences settings = getSharedPreferences(AppPreferences.LoginPref, Context.MODE_PRIVATE);
        // An empty string is sent as the sender when no email is stored.
        String userEmail = settings.getString(AppPreferences.email,"");
        map.put("sender", userEmail);
        // The user is told of submission once the server has the message, and the screen closes
        // then; a failure keeps the screen, with the message and its photos, for another try.
        Helpers.showDialog();

            CustomMultipartRequest multipartRequest = new CustomMultipartRequest(Request.Method.POST, this, AppConfig.send_email_url,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Helpers.hideDialog();
                            Toast.makeText(EmailActivity.this, "Request submitted...", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Helpers.hideDialog();
                    Toast.makeText(EmailActivity.this, "Request failed. Please try again", Toast.LENGTH_LONG).show();
                }
            }, requestParams, map, requestHeader);
            // The first attempt waits 15000 ms, with one retry; with a backoff of 1.0, Volley
            // doubles the timeout to 30000 ms for the retry.
            multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
            15000,
            1,
            1.0f));
            // Turns off HTTP keep-alive for HttpURLConnection across the whole process, not only
            // for this request.
            System.setProperty("http.keepAlive", "false");
        AppController.getInstance().addToRequestQueue(multipartRequest, "send_email_request");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gallery results carry the chosen images under the images extra; each path becomes a file
        // URI appended to uris.
        if (requestCode == 2000 && resultCode == RESULT_OK && data != null) {
            images = data.getParcelableArrayListExtra("images");
            Log.e("path", name);
            for (int i=0; i<images.size();i++){
                File imgFile = new  File(images.get(i).path);
                Uri uri = Uri.fromFile(imgFile);
                uris.add(uri);

            }
        } else if(requestCode == TAKE_PHOTO_CODE && resultCode == RESULT_OK){
            Log.d("CameraDemo", "Pic saved");
            // The camera returns no path, so the file name is rebuilt from count, which openCamera
            // set before launching the camera.
            attachmentFile = dir+ "capture"+count+".jpg";
            URI = Uri.parse("file://" + attachmentFile);
            uris.add(URI);
            Log.e("Attachment Path:", attachmentFile);
        }

        // Runs for every result, including cancelled ones, so the list always reflects uris.
        adapter.notifyDataSetChanged();
    }

    private void openCamera(){
        count++;
        // The empty file is created first so the camera app has a place to write; a failure to
        // create it is ignored.
        String file = dir+"capture"+count+".jpg";
        File newfile = new File(file);
        try {
            newfile.createNewFile();
        }
        catch (IOException e){}

        Uri outputFileUri = Uri.fromFile(newfile);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The camera writes the photo directly into the file given as EXTRA_OUTPUT.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        startActivityForResult(cameraIntent, TAKE_PHOTO_CODE);
    }

    private void openGallery() {
        Intent intent = new Intent(this, AlbumSelectActivity.class);
        //set limit on number of images that can be selected
        intent.putExtra("limit", LIMIT);
        // 2000 is the request code onActivityResult checks for gallery picks.
        startActivityForResult(intent, 2000);
    }

    private boolean validation(String s){
        // Only the length is checked, so any non-empty text passes, including spaces.
        int len = s.length();
        if(len <= 0){
            email.setError("Please enter your Message");
            return false;
        }
        // Turning errors off and then on again removes any earlier error text while keeping the
        // error area in place.
        email.setErrorEnabled(false);
        email.setErrorEnabled(true);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Opens the camera only for request code 1 when the first result is granted; a denial does
        // nothing.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            openCamera();
        }
    }




}

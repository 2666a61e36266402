/*
 * Shows a list of supply items and, on Send, checks the order and posts it to the email endpoint
 * as a multipart request. Quantities live in the static orderValues array, which uses the same
 * indexes as orderItems, and onCreate zeroes it before the list is built. The screen is opened
 * with an index into Helpers.companiesList, and that entry supplies the restaurant id and name in
 * the request. Tapping the cartridge row shows or hides the printer brand picker. Whether the
 * picker is visible decides which check Send applies. Once the request is queued the activity
 * finishes, and only the error listener reports back, because the success listener does nothing.
 */
package com.norrirex.android.rosssuperpc.Activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.norrirex.android.rosssuperpc.Adapters.ClickListener;
import com.norrirex.android.rosssuperpc.Adapters.ListAdapter;
import com.norrirex.android.rosssuperpc.Helpers.AppController;
import com.norrirex.android.rosssuperpc.Helpers.CustomMultipartRequest;
import com.norrirex.android.rosssuperpc.Helpers.Helpers;
import com.norrirex.android.rosssuperpc.Models.AppConfig;
import com.norrirex.android.rosssuperpc.Models.AppPreferences;
import com.norrirex.android.rosssuperpc.Models.Item;
import com.norrirex.android.rosssuperpc.R;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListActivity extends AppCompatActivity {

    private RecyclerView list;
    private List<Item> orderList;
    /**
     * Index order must stay in step with orderValues and with the loop in makeJson.
     * Index 4, the ink cartridges, is the only entry that shows the printer brand picker.
     */
    private String[] orderItems = new String[]{
            "Thermal paper for receipt printer",
            "1-Ply paper for kitchen printer",
            "2-Ply paper for kitchen printer",
            "3-Ply paper for kitchen printer",
            "12-Pack of ink cartridges"
    };

    Spinner brand;
    Button send;
    private RelativeLayout layout;
    private TextView text;
    /**
     * Quantity per item, at the same index as orderItems. This class only reads the values, and
     * sets them back to 0 for each new screen, whose counters start at 0.
     */
    public static int[] orderValues = {0, 0, 0, 0, 0};
    /**
     * Index into Helpers.companiesList. It stays 1 when the intent carries no selectedItemPosition
     * extra, and it is read again in sendEmailRequestOnServer.
     */
    private int pos = 1;

    /**
     * Index 0 is a placeholder, not a brand. When the picker is visible, Send requires an index
     * above 0, and the string at selectedBrandPosition is sent as kitchen_printer_brand.
     */
    private String[] brands = new String[]{
            "Select a printer",
            "SPS",
            "SNBC",
            "Epson",
            "Star",
            "Other"
    };

    private ListAdapter adapter;
    /**
     * 0 means no brand has been chosen. It changes only through the spinner listener.
     */
    private int selectedBrandPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);

        list = (RecyclerView) findViewById(R.id.order_list);
        brand = (Spinner) findViewById(R.id.printer_brand_name);
        send = (Button) findViewById(R.id.printer_req_send);
        layout = (RelativeLayout) findViewById(R.id.printer_brand_name_wrapper);
        text = (TextView) findViewById(R.id.spinner_text);

        pos = getIntent().getIntExtra(AppConfig.selectedItemPosition, pos);
        // Replaces the static array with a new zeroed one, so counts left by an earlier instance
        // reach neither this screen's Send check nor makeJson.
        orderValues = new int[]{0, 0, 0, 0, 0};

        orderList = new ArrayList<>();

        // Builds one Item per orderItems entry in the same order, so a list position equals an
        // orderValues index. The click listener's position 4 and makeJson both rely on this.
        for (int i = 0; i < orderItems.length; i++) {
            Item item = new Item();
            item.setName(orderItems[i]);
            orderList.add(item);
        }

        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_dropdown_item,
                brands);
        brand.setAdapter(spinnerArrayAdapter);

        brand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedBrandPosition = position;
                ((TextView) view).setText(null);
                text.setText(brands[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedBrandPosition = 0;
            }
        });

        // Helpers.pDialog is shared static state. A new dialog bound to this activity is created
        // here, so Helpers.hideDialog in the error listener acts on it.
        Helpers.pDialog = new ProgressDialog(this);
        Helpers.pDialog.setCancelable(false);
        Helpers.pDialog.setMessage("Please wait...");


        adapter = new ListAdapter(orderList, true, true, new ClickListener() {
            @Override
            public void onPositionClicked(int position, View view) {
                // the printer brand picker is only needed when ink cartridges are ordered
                if (position == 4) {
                    // The picker follows the cartridge count at the moment of the tap: above 0
                    // shows it and exactly 0 hides it. A value below 0 changes neither.
                    if (orderValues[4] > 0) {
                        layout.setVisibility(View.VISIBLE);
                    }

                    if (orderValues[4] == 0) {
                        layout.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onLongClicked(int position) {

            }
        });
        RecyclerView.LayoutManager mlayoutManager = new LinearLayoutManager(getApplicationContext());
        list.setLayoutManager(mlayoutManager);
        list.setItemAnimator(new DefaultItemAnimator());
        float dividerMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        list.addItemDecoration(
                new HorizontalDividerItemDecoration.Builder(this)
                        .color(ContextCompat.getColor(this, R.color.outline))
                        .size(1)
                        .margin((int) dividerMargin, 0)
                        .build());
        list.setAdapter(adapter);


        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible picker means the cartridge count was above 0 at the last tap on that
                // row. In that case only the brand choice is checked, not the other quantities.
                boolean isBrandSpinnerVisible = layout.getVisibility() == View.VISIBLE;
                if (!isBrandSpinnerVisible) {
                    boolean isSomethingOrdered = false;
                    // Stops at the first positive count. For counts {0,0,3,0,0}, the loop ends at
                    // index 2 and the order goes out.
                    for (int i = 0; i < orderValues.length; i++) {
                        if (orderValues[i] > 0) {
                            isSomethingOrdered = true;
                            break;
                        }
                    }

                    if (isSomethingOrdered) {
                        sendEmailRequestOnServer();
                    } else {
                        Toast.makeText(OrderListActivity.this, "Please select at least 1 product to place order", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Position 0 is the placeholder, so a brand has to be picked before an order
                    // that includes cartridges can be sent.
                    if (selectedBrandPosition > 0) {
                        sendEmailRequestOnServer();
                    } else {
                        Toast.makeText(OrderListActivity.this, "Please select a printer", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Fills the form fields from the company entry at pos, the chosen brand, the stored login
     * email and makeJson. It then queues the request and closes the screen without waiting for the
     * reply.
     */
    private void sendEmailRequestOnServer() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-type", "multipart/form-data;");
        // Left empty, so the multipart request carries no file parts.
        HashMap<String, File> fileObject = new HashMap<>();

        Map<String, String> body = new HashMap<>();
        body.put("order_items", makeJson());
        body.put("restaurant_id", Helpers.companiesList.get(pos).getStreamingID());
        body.put("email_type", "order");
        // When the picker was never used, selectedBrandPosition is 0 and the placeholder entry
        // "Select a printer" is sent.
        body.put("kitchen_printer_brand", brands[selectedBrandPosition]);
        body.put("subject", "Supplies order - " + Helpers.companiesList.get(pos).getName());
        // Uses an empty string when no email is stored under the login preferences.
        body.put("sender", getSharedPreferences(AppPreferences.LoginPref, MODE_PRIVATE).getString(AppPreferences.email, ""));

        // Shown before the request is queued, so it appears whatever the server later answers.
        Toast.makeText(this, "Order has been placed!!!", Toast.LENGTH_SHORT).show();
        CustomMultipartRequest multipartRequest = new CustomMultipartRequest(Request.Method.POST, this, AppConfig.send_email_url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any error type not matched below leaves the message empty, and the toast
                        // then shows blank text.
                        String message = "";
                        if (error instanceof NetworkError) {
                            message = "Cannot connect to Internet...Please check your connection!";
                        } else if (error instanceof ServerError) {
                            message = "Server not found.Your order could not be placed. Please try again";
                        } else if (error instanceof AuthFailureError) {
                            message = "Cannot connect to Internet...Please check your connection!";
                        } else if (error instanceof ParseError) {
                            message = "Parsing error! Please try again after some time!!";
                        } else if (error instanceof NoConnectionError) {
                            message = "Cannot connect to Internet...Please check your connection!";
                        } else if (error instanceof TimeoutError) {
                            message = "Connection TimeOut! Please check your internet connection.";
                        }
                        Helpers.hideDialog();
                        Toast.makeText(OrderListActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                }, fileObject, body, headers);

        //set a retry policy in case of SocketTimeout & ConnectionTimeout Exceptions. Volley does retry for you if you have specified the policy
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        // With the retry policy above, the first attempt times out after 15000 ms. The one retry
        // gets 15000 + 15000 × 1.0 = 30000 ms.
        AppController.getInstance().addToRequestQueue(multipartRequest, "send_email_request");
        // Closes the screen right after queueing. The request stays in the app-wide queue, so its
        // listeners run after this activity has finished.
        finish();
    }

    //create json for the post(or get) call
    private String makeJson() {
        JSONArray jsonArray = new JSONArray();
        // orderValues holds as many entries as orderItems. For quantities {2,0,0,0,1} this yields
        // two objects, thermal paper with qty 2 and cartridges with qty 1. With nothing ordered it
        // yields "[]".
        for (int i = 0; i < orderItems.length; i++) {
            try {
                if (orderValues[i] > 0) {
                    // Each entry pairs the item's label as "title" with its count as "qty".
                    JSONObject item = new JSONObject().put("title",orderItems[i]).put("qty",orderValues[i]);
                    jsonArray.put(item);
                }
            } catch (JSONException e) {
                // A JSONException stops the loop. Items at later indexes are left out, but those
                // already added are still returned.
                e.printStackTrace();
                break;
            }
        }

        return jsonArray.toString();
    }
}

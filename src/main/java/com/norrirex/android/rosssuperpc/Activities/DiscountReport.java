/*
 * Shows a discount report for the company picked on the reports screen, over a from/to date range
 * that defaults to today. Each date field opens a picker, and a valid range triggers fetchData.
 * fetchData sends one tagged Volley GET and, on reply, turns the orderdisc, cashdisc and itemdisc
 * arrays into labelled text rows in discountReportList, the list the adapter draws. The keys and
 * valuesAgainstKeys maps must be filled before any reply is parsed, because they decide which
 * fields each row shows and how each is labelled. Every request shares one tag, so the progress
 * dialog's Cancel button and onDestroy can drop whatever is in flight.
 */
package com.norrirex.android.rosssuperpc.Activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norrirex.android.rosssuperpc.Adapters.ClickListener;
import com.norrirex.android.rosssuperpc.Adapters.ListAdapter;
import com.norrirex.android.rosssuperpc.Adapters.ListTouchListener;
import com.norrirex.android.rosssuperpc.Helpers.AppController;
import com.norrirex.android.rosssuperpc.Helpers.Helpers;
import com.norrirex.android.rosssuperpc.Models.AppConfig;
import com.norrirex.android.rosssuperpc.Models.Item;
import com.norrirex.android.rosssuperpc.R;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscountReport extends AppCompatActivity {

    private RecyclerView list;

    private EditText toDate;

    private EditText fromDate;

    /**
     * Dates are kept as M/d/yyyy strings, the form sent to the server; onCreate sets both to
     * today.
     */
    private String toDateValue = "";

    private String fromDateValue = "";

    private List<Item> discountReportList;

    private ListAdapter adapter;

    /**
     * Filled on each reply with one array per name in jsonArrayNames, in the same order, so index
     * i of this list pairs with jsonArrayNames[i].
     */
    ArrayList<JSONArray>jsonArrays;

    /**
     * Maps each array name to the ordered JSON fields read from its entries; that order becomes
     * the line order inside each row.
     */
    HashMap<String, String[]> keys;

    /**
     * Each name must be present in the reply as an array and must have an entry in keys.
     */
    String jsonArrayNames[] = {"orderdisc","cashdisc","itemdisc"};

    /**
     * Shared by every request this screen sends, so cancelling by this tag stops all of them at
     * once.
     */
    private final String tag_string_req = "req_discount_report";

    /**
     * Maps each JSON field name to the label shown before its value.
     */
    HashMap<String,String> valuesAgainstKeys;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discount_report);
        list =(RecyclerView) findViewById(R.id.discount_report_list);
        toDate = (EditText) findViewById(R.id.to_date_discount);
        fromDate = (EditText) findViewById(R.id.from_date_discount);
        jsonArrays = new ArrayList<>();
        keys = new HashMap<>();
        valuesAgainstKeys = new HashMap<>();
        // Both maps are filled here, before the first request can reply.
        makeKeysMap();
        assignValuesAgainstKeys();
        discountReportList = new ArrayList<>();
        // The pattern M/d/yyyy gives no leading zeros, which is the same form the picker listeners
        // build.
        String date = new SimpleDateFormat("M/d/yyyy").format(Calendar.getInstance().getTime());
        toDate.setText(date);
        fromDate.setText(date);
        fromDateValue = date;
        toDateValue = date;
        //Progress Dialog
        Helpers.pDialog = new ProgressDialog(this);
        Helpers.pDialog.setCancelable(false);
        Helpers.pDialog.setMessage("Please wait...");
        Helpers.pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                AppController.getInstance().cancelPendingRequests(tag_string_req);
            }
        });

        // The first load runs before adapter is assigned further down. This works because Volley
        // posts its reply to the main thread, which cannot run it until onCreate has returned.
        fetchData(toDateValue,fromDateValue,Helpers.companiesList.get(ReportsActivity.pos).getPhoneNumber());
        //To Date Listener
        final Calendar toCalendar = Calendar.getInstance();
        final DatePickerDialog.OnDateSetListener toDateObj = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                toCalendar.set(Calendar.YEAR, year);
                toCalendar.set(Calendar.MONTH, monthOfYear);
                toCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // DatePicker months start at 0, hence the +1: month index 2 with day 5 gives 3/5/
                // followed by the year.
                toDateValue = monthOfYear + 1 +"/"+ dayOfMonth +"/"+ year ;
                toDate.setText(toDateValue);
                // An invalid range sends no request; the old rows are cleared so the list does not
                // show data for dates no longer selected.
                if(Helpers.isValidDateRange(fromDateValue,toDateValue))
                    fetchData(toDateValue,fromDateValue,Helpers.companiesList.get(ReportsActivity.pos).getPhoneNumber());
                else {
                    wrongDateAlert();
                    discountReportList.clear();
                    adapter.notifyDataSetChanged();
                }

            }

        };
        toDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(DiscountReport.this,toDateObj
                        , toCalendar.get(Calendar.YEAR),
                        toCalendar.get(Calendar.MONTH),
                        toCalendar.get(Calendar.DAY_OF_MONTH)).show();

            }
        });
        //Listener Ends
        //From Date Listener
        final Calendar fromCalendar = Calendar.getInstance();
        final DatePickerDialog.OnDateSetListener fromDateObj = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                fromCalendar.set(Calendar.YEAR, year);
                fromCalendar.set(Calendar.MONTH, monthOfYear);
                fromCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Builds the same M/d/yyyy form as the to-date listener, from a 0-based month.
                fromDateValue = monthOfYear + 1 +"/"+ dayOfMonth +"/"+ year ;
                fromDate.setText(fromDateValue);
                if(Helpers.isValidDateRange(fromDateValue,toDateValue))
                    fetchData(toDateValue,fromDateValue,Helpers.companiesList.get(ReportsActivity.pos).getPhoneNumber());
                else {
                    wrongDateAlert();
                    discountReportList.clear();
                    adapter.notifyDataSetChanged();
                }

            }

        };
        fromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(DiscountReport.this,fromDateObj
                        , fromCalendar.get(Calendar.YEAR),
                        fromCalendar.get(Calendar.MONTH),
                        fromCalendar.get(Calendar.DAY_OF_MONTH)).show();

            }
        });
        //Listener Ends

        adapter = new ListAdapter(discountReportList, true, false, new ClickListener() {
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
        // 16dp converted to pixels for this screen's density and used as the divider's left inset;
        // the right inset is 0.
        float dividerMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .color(ContextCompat.getColor(this,R.color.outline))
                .size(1)
                .margin((int) dividerMargin,0)
                .build());
        list.setAdapter(adapter);
        // Row taps and long presses are received but do nothing.
        list.addOnItemTouchListener(new ListTouchListener(getApplicationContext(), list, new ListTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {

            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    }



    /**
     * Callers pass the to date first and the from date second; the method places them into the
     * query as to_date and from_date.
     */
    private void fetchData(String toDate, String fromDate, String phoneNumber){
        Helpers.showDialog();
        // The phone number goes through Helpers.removeSpecialCharacters before it becomes part of
        // the path; the query asks for discounts between the two dates.
        String url = AppConfig.watcher_reports_url + Helpers.removeSpecialCharacters(phoneNumber)+"?q=discounts&from_date="+ fromDate+"&to_date="+toDate;
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // US currency format, so a DiscountAmountUsed of 12.5 is shown as $12.50.
                NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
                try {
                    JSONObject jsonObject= new JSONObject(response);
                    // Cleared on each reply so rows never pile up across refreshes.
                    discountReportList.clear();
                    jsonArrays.clear();
                    for (int j = 0; j< jsonArrayNames.length;j++){
                        // getJSONArray throws if any of the three names is missing, which sends
                        // control to the catch block and leaves the list empty.
                        JSONArray jsonArray = jsonObject.getJSONArray(jsonArrayNames[j]);
                        jsonArrays.add(jsonArray);
                    }
                    for (int i = 0; i<jsonArrays.size();i++){
                        for(int k=0; k<jsonArrays.get(i).length(); k++){
                            JSONObject itemObj = jsonArrays.get(i).getJSONObject(k);
                            Item item = new Item();
                            // Picks the field list for the array this entry came from, since i
                            // runs in jsonArrayNames order.
                            String keyValues [] = keys.get(jsonArrayNames[i]);
                            String s = "";
                            for (int l=0; l<keyValues.length;l++) {
                                // getString throws on a missing field, so one incomplete entry
                                // drops the whole report through the catch block.
                                String value =itemObj.getString(keyValues[l]);
                                // Both amount fields are turned into currency text; every other
                                // field is shown as the server sent it.
                                if(keyValues[l].equals("DiscountAmountUsed")){
                                    value = formatter.format(Double.parseDouble(value));
                                }
                                if (keyValues[l].equals("CashDiscountAmount")){
                                    value = formatter.format(Double.parseDouble(value));
                                }
                                // Each field becomes "Label: value" on its own line, with no
                                // newline after the last one; a cashdisc entry yields four lines,
                                // starting with Discount Amount: $5.00 for an amount of 5.
                                s += valuesAgainstKeys.get(keyValues[l])+": "+value;
                                if(l<keyValues.length-1)
                                    s+="\n";
                            }
                            item.setName(s);
                            discountReportList.add(item);
                        }
                    }

                    // A placeholder row is shown only when all three arrays are empty; indices 0
                    // to 2 match the three names.
                    if(jsonArrays.get(0).length()==0 && jsonArrays.get(1).length()==0 && jsonArrays.get(2).length()==0){
                        Item item = new Item();
                        item.setName("No discount for selected timeframe");
                        discountReportList.add(item);
                    }
                    adapter.notifyDataSetChanged();
                    Helpers.hideDialog();

                } catch (Exception e){

                    // Any parse failure leaves an empty list and closes the dialog, with no alert
                    // to the user.
                    Log.e("Exception", Log.getStackTraceString(e));
                    discountReportList.clear();
                    adapter.notifyDataSetChanged();
                    Helpers.hideDialog();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Helpers.hideDialog();
                // An error of a type not listed below keeps an empty message, and the alert still
                // opens.
                String message = "";
                if (error instanceof NetworkError) {
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    message = "Server not found. Please try again";
                } else if (error instanceof AuthFailureError) {
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    message = "Parsing error! Please try again after some time!!";
                } else if (error instanceof NoConnectionError) {
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof TimeoutError) {
                    // Only a timeout clears the rows; other errors keep the last report on screen.
                    discountReportList.clear();
                    adapter.notifyDataSetChanged();
                    message = "Request Timed out!";
                }
                // The alert offers Retry, which fetches again with the current dates.
                errorAlert(message);

            }
        }){
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                if (response.statusCode == 503) {
                    errorAlert("Request Timed out!");
                }
                return super.parseNetworkResponse(response);
            }
        };

        // Each attempt waits 7000 ms, with one retry and a backoff of 1.0. Volley grows the
        // timeout by itself times the multiplier, so the retry waits up to 14000 ms.
        int socketTimeout = 7000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        stringRequest.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest, tag_string_req);

    }

    private void makeKeysMap(){
        // Field names differ in case between arrays (OrderID, orderid, OrderId), so each list must
        // match its own array's spelling exactly.
        keys.put("orderdisc", new String[]{"DiscountAmountUsed","DiscountID","EmployeeID","OrderID","OrderDateTime"});
        keys.put("cashdisc", new String[]{"CashDiscountAmount","CashDiscountApprovalEmpID","orderid","OrderDateTime"});
        keys.put("itemdisc", new String[]{"DiscountAmountUsed","DiscountID","EmployeeID","OrderId","OrderDateTime"});
    }

    private void assignValuesAgainstKeys(){
        // All three order-id spellings share the label Order, and both amount fields share
        // Discount Amount, so rows from different arrays read alike.
        valuesAgainstKeys.put("EmployeeID","Employee");
        valuesAgainstKeys.put("CashDiscountApprovalEmpID","Employee");
        valuesAgainstKeys.put("DiscountAmountUsed","Discount Amount");
        valuesAgainstKeys.put("CashDiscountAmount","Discount Amount");
        valuesAgainstKeys.put("DiscountID","Discount Name");
        valuesAgainstKeys.put("OrderID","Order");
        valuesAgainstKeys.put("orderid","Order");
        valuesAgainstKeys.put("OrderId","Order");
        valuesAgainstKeys.put("OrderDateTime","Date/Time");
    }

    /**
     * A plain alert whose Ok button only closes it; the caller clears the rows itself.
     */
    private void wrongDateAlert(){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage("Invalid date range");
        builder1.setPositiveButton("Ok", null);
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Retry reads toDateValue and fromDateValue when it is tapped, so it uses the range chosen at
     * that moment.
     */
    private void errorAlert(String message){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage(message);
        builder1.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                fetchData(toDateValue,fromDateValue,Helpers.companiesList.get(ReportsActivity.pos).getPhoneNumber());
            }
        });
        builder1.setNegativeButton("Cancel", null);
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * A reply still on its way goes with the screen, so that no alert opens on a closed window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppController.getInstance().cancelPendingRequests(tag_string_req);
    }
}

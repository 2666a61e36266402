/*
 * Shows the total sales of the company chosen on the reports screen for a date range picked in two
 * date dialogs. Both dates start as today, and onCreate sends the first request. Each later date
 * choice either fetches again or, if Helpers.isValidDateRange rejects the pair, shows an alert and
 * empties the list. fetchData shows the shared progress dialog, sends a GET tagged tag_string_req,
 * and turns the reply's totalsales into a single list row. The tag links the request to the
 * dialog's Cancel button and to onDestroy. Failures open an alert whose Retry runs fetchData again
 * with the stored dates.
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
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SalesActivity extends AppCompatActivity {

    private RecyclerView list;
    private List<Item> salesList;

    private ListAdapter adapter;

    private EditText fromDate,toDate;

    /**
     * These strings go into the request URL. Each is month/day/year with no leading zeros, and
     * they are set only in onCreate and the two date listeners.
     */
    private String toDateValue = "", fromDateValue = "";

    //volley tag string request request
    private final String tag_string_req = "req_sales_report";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales);

        list = (RecyclerView) findViewById(R.id.sales_report_list);
        toDate = (EditText) findViewById(R.id.to_date);
        fromDate = (EditText) findViewById(R.id.from_date);

        salesList = new ArrayList<>();

        // "M/d/yyyy" gives the same shape the date listeners build by hand, so the first request
        // and later ones send dates alike.
        String date = new SimpleDateFormat("M/d/yyyy").format(Calendar.getInstance().getTime());

        toDate.setText(date);
        fromDate.setText(date);

        fromDateValue = date;
        toDateValue = date;

        // Replaces the shared static dialog with one bound to this activity. Because it cannot be
        // cancelled, its Cancel button is the only way to close it before a reply.
        Helpers.pDialog = new ProgressDialog(this);
        Helpers.pDialog.setCancelable(false);
        Helpers.pDialog.setMessage("Please wait...");

        Helpers.pDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Volley does not deliver a cancelled request to its listeners, so after this
                // neither the list update nor an error alert follows.
                AppController.getInstance().cancelPendingRequests(tag_string_req);
            }
        });

        // The first fetch covers today to today for the company at ReportsActivity.pos.
        fetchData(toDateValue,fromDateValue,Helpers.companiesList.get(ReportsActivity.pos).getPhoneNumber());

        //to date get selected or changed listener and dialog
        final Calendar c = Calendar.getInstance();
        // The calendar c keeps the last picked to date, so the dialog reopens on it. Before any
        // pick, it holds the current date.
        final DatePickerDialog.OnDateSetListener toDateObj = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, monthOfYear);
                c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Calendar months start at 0. For monthOfYear 0 and dayOfMonth 5, the value is
                // "1/5/" followed by the year.
                toDateValue = (monthOfYear + 1) + "/" + dayOfMonth + "/" + year;
                toDate.setText(toDateValue);
                // When the range is rejected, the new to date is still stored and shown. The list
                // is emptied so no total from an earlier range stays on screen.
                if(Helpers.isValidDateRange(fromDateValue,toDateValue)){
                    fetchData(toDateValue,fromDateValue,Helpers.companiesList.get(ReportsActivity.pos).getPhoneNumber());
                }else{
                    wrongDateAlert();
                    salesList.clear();
                    adapter.notifyDataSetChanged();
                }
            }

        };
        toDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new DatePickerDialog(SalesActivity.this, toDateObj, c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
                        .show();
            }
        });


        // A separate calendar from c, so each dialog reopens on its own last pick.
        final Calendar fromdate = Calendar.getInstance();
        final DatePickerDialog.OnDateSetListener fromDateObj = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                fromdate.set(Calendar.YEAR, year);
                fromdate.set(Calendar.MONTH, monthOfYear);
                fromdate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Built the same way as the to date, with the month moved up by one.
                fromDateValue = (monthOfYear + 1) + "/" + dayOfMonth + "/" + year;
                fromDate.setText(fromDateValue);
                if(Helpers.isValidDateRange(fromDateValue,toDateValue)){
                    fetchData(toDateValue,fromDateValue,Helpers.companiesList.get(ReportsActivity.pos).getPhoneNumber());
                }else{
                    wrongDateAlert();
                    salesList.clear();
                    adapter.notifyDataSetChanged();
                }
            }

        };
        fromDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new DatePickerDialog(SalesActivity.this, fromDateObj, fromdate.get(Calendar.YEAR),
                        fromdate.get(Calendar.MONTH), fromdate.get(Calendar.DAY_OF_MONTH))
                        .show();
            }
        });

        // The adapter wraps salesList itself, so fetchData and the date listeners change the rows
        // by editing that list and calling notifyDataSetChanged.
        adapter = new ListAdapter(salesList, true,false, new ClickListener() {
            @Override
            public void onPositionClicked(int position, View view) {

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

        // Both callbacks are empty, so tapping the total row does nothing.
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
     * Arguments are ordered to date then from date. The company's number is stripped by
     * removeSpecialCharacters and becomes part of the URL path.
     */
    private void fetchData(String toDate,String fromDate,String phoneNumber) {
        // The dialog shown here is hidden on every reply path. The request times out after 7000
        // ms, and its one retry gets 7000 + 7000 × 1.0 = 14000 ms.
        Helpers.showDialog();
        // The number is cleaned by removeSpecialCharacters and becomes a path segment. The dates
        // are appended to the query as they are, slashes included.
        String requestUrl = AppConfig.watcher_reports_url + Helpers.removeSpecialCharacters(phoneNumber) + "?q=sales"+ "&from_date=" + fromDate + "&to_date=" + toDate;
        StringRequest strReq = new StringRequest(Request.Method.GET,
                requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try{
                    // Any reply that is not a JSON object, or that lacks a numeric totalsales,
                    // throws and ends up in the catch below.
                    JSONObject jsonObject = new JSONObject(response);
                    salesList.clear();
                    Item item = new Item();
                    // The amount is formatted in US currency style, so 1234.5 becomes "$1,234.50"
                    // and the row reads "Sales: $1,234.50".
                    NumberFormat defaultFormat = NumberFormat.getCurrencyInstance(Locale.US);
                    item.setName("Sales: " + defaultFormat.format(jsonObject.getDouble("totalsales")));
                    salesList.add(item);
                    adapter.notifyDataSetChanged();
                    Helpers.hideDialog();
                }catch(Exception ex){
                    Log.e("Exception", Log.getStackTraceString(ex));
                    salesList.clear();
                    adapter.notifyDataSetChanged();
                    Helpers.hideDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //stop the progress dialog
                Helpers.hideDialog();

                // Error types not matched below leave the message empty. The Retry alert then
                // opens with no text.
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
                    // Only a timeout clears the list. For other errors, the previous total stays
                    // behind the alert.
                    salesList.clear();
                    adapter.notifyDataSetChanged();
                    message = "Request Timed out!";
                }

                errorAlert(message);
            }
        }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // A status of 503 opens the timeout alert. The response is then still parsed by
                // StringRequest as usual.
                if (response.statusCode == 503) {
                    errorAlert("Request Timed out!");
                }
                return super.parseNetworkResponse(response);
            }

        };

        //set a retry policy in case of SocketTimeout & ConnectionTimeout Exceptions. Volley does retry for you if you have specified the policy
        strReq.setRetryPolicy(new DefaultRetryPolicy(7000, 1,
                1.0f));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * The Ok button has no listener and only closes the alert. The rejected date stays stored.
     */
    private void wrongDateAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SalesActivity.this);

        alertDialogBuilder.setMessage("Invalid date range");
        // OK button listener
        alertDialogBuilder.setPositiveButton("Ok",
                null);

        alertDialogBuilder.show();
    }

    /**
     * Retry runs fetchData with the stored dates and the current ReportsActivity.pos. Cancel only
     * closes the alert and leaves the list as it was.
     */
    private void errorAlert(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SalesActivity.this);

        alertDialogBuilder.setMessage(message);
        // Retry button listener
        alertDialogBuilder.setPositiveButton("Retry",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        fetchData(toDateValue,fromDateValue,Helpers.companiesList.get(ReportsActivity.pos).getPhoneNumber());
                    }
                });

        // cancel button listener
        alertDialogBuilder.setNegativeButton("Cancel",null);
        // Showing Alert Message
        alertDialogBuilder.show();
    }

    private void notRespondingError(){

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

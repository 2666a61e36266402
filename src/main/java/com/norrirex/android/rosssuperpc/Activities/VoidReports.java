/*
 * Shows the void report for the company chosen in ReportsActivity (Helpers.companiesList at
 * ReportsActivity.pos) over a from/to date range. It opens with both dates set to today and
 * fetches at once. Each pick in either date dialog updates that field and its string, then either
 * refetches or, when Helpers.isValidDateRange rejects the pair, alerts and empties the list.
 * fetchData sends a tagged Volley GET, turns the JSON array into one multi-line Item per void in
 * voidReportList, and refreshes the shared ListAdapter. The tag links the progress dialog's Cancel
 * button, onDestroy and the request queue.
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

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoidReports extends AppCompatActivity {
    private RecyclerView list;
    /**
     * Backing list handed to ListAdapter. It is cleared and refilled in place, never replaced, so
     * the adapter keeps seeing the same object.
     */
    private List<Item> voidReportList;
    private ListAdapter adapter;

    private EditText toDate;
    /**
     * Dates are kept as M/d/yyyy strings without zero padding, the same form the pickers build and
     * the URL carries.
     */
    private String toDateValue = "";

    private EditText fromDate;
    private String fromDateValue = "";


    /**
     * Tag given to each report request and to cancelPendingRequests, so cancelling by it reaches
     * the requests queued here.
     */
    private final String tag_string_req = "req_void_report";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_void_reports);

        list = (RecyclerView) findViewById(R.id.void_report_list);
        toDate = (EditText) findViewById(R.id.to_date_void);
        fromDate = (EditText) findViewById(R.id.from_date_void);

        voidReportList = new ArrayList<>();

        // Uses the default time zone and no zero padding, so today's string has the same shape as
        // the ones the pickers build.
        DateFormat dateFormat = new SimpleDateFormat("M/d/yyyy");
        Date date = Calendar.getInstance().getTime();
        String formattedDate = dateFormat.format(date);

        toDate.setText(formattedDate);
        fromDate.setText(formattedDate);

        // Both ends of the range start at today, so the first fetch covers a single day.
        fromDateValue = toDateValue = formattedDate;

        // Helpers.pDialog is static and shared. It is rebuilt here for this activity before the
        // first fetchData call, which calls Helpers.showDialog.
        Helpers.pDialog = new ProgressDialog(this);
        Helpers.pDialog.setCancelable(false);
        Helpers.pDialog.setMessage("Please wait...");
        // Cancel closes the dialog and cancels queued requests with this screen's tag, so a
        // cancelled request does not deliver its response to the list.
        Helpers.pDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AppController.getInstance().cancelPendingRequests(tag_string_req);
            }
        });

        // Runs before the adapter is created further down. The Volley response is delivered after
        // onCreate returns, by which time adapter is set.
        fetchData(toDateValue, fromDateValue, Helpers.companiesList.get(ReportsActivity.pos).getPhoneNumber());

        // The calendar only remembers the last picked date so the dialog reopens on it. The query
        // itself uses toDateValue.
        final Calendar toCalendar = Calendar.getInstance();
        final DatePickerDialog.OnDateSetListener toDateObj = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                toCalendar.set(Calendar.YEAR, year);
                toCalendar.set(Calendar.MONTH, monthOfYear);
                toCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // monthOfYear is zero-based, so picker index 2 becomes month 3 in the string.
                toDateValue = (monthOfYear + 1) + "/" + dayOfMonth + "/" + year;
                toDate.setText(toDateValue);
                // An invalid range is still stored and shown in the field. The list is emptied so
                // rows of the previous range are not left on screen.
                if (Helpers.isValidDateRange(fromDateValue, toDateValue)) {
                    fetchData(toDateValue, fromDateValue, Helpers.companiesList.get(ReportsActivity.pos).getPhoneNumber());
                } else {
                    wrongDateAlert();
                    voidReportList.clear();
                    adapter.notifyDataSetChanged();
                }
            }

        };
        toDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(VoidReports.this, toDateObj, toCalendar
                        .get(Calendar.YEAR), toCalendar.get(Calendar.MONTH),
                        toCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        final Calendar fromCalendar = Calendar.getInstance();
        final DatePickerDialog.OnDateSetListener fromDateObj = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                fromCalendar.set(Calendar.YEAR, year);
                fromCalendar.set(Calendar.MONTH, monthOfYear);
                fromCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // Mirrors the to-date listener, and like it passes the to-date first into
                // fetchData.
                fromDateValue = (monthOfYear + 1) + "/" + dayOfMonth + "/" + year;
                fromDate.setText(fromDateValue);
                if (Helpers.isValidDateRange(fromDateValue, toDateValue)) {
                    fetchData(toDateValue, fromDateValue, Helpers.companiesList.get(ReportsActivity.pos).getPhoneNumber());
                } else {
                    wrongDateAlert();
                    voidReportList.clear();
                    adapter.notifyDataSetChanged();
                }
            }

        };
        fromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(VoidReports.this, fromDateObj, fromCalendar
                        .get(Calendar.YEAR), fromCalendar.get(Calendar.MONTH),
                        fromCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // With isMenu true and isOrder false, rows use list_item with the status indicator hidden.
        // Both callbacks are empty, so taps do nothing.
        adapter = new ListAdapter(voidReportList, true, false, new ClickListener() {

            @Override
            public void onPositionClicked(int position, View childView) {
            }

            @Override
            public void onLongClicked(int position) {
            }
        });

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        list.setLayoutManager(mLayoutManager);
        list.setItemAnimator(new DefaultItemAnimator());

        // adding inset item decoration
        float dividerMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
                .getDisplayMetrics());
        // Dividers are 1px lines inset 16dp on the left, converted to pixels just above, with no
        // right inset.
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .color(ContextCompat.getColor(this, R.color.outline))
                .size(1).margin((int) dividerMargin, 0).build());
        list.setAdapter(adapter);

        // Touch listener whose callbacks are empty, so row touches trigger nothing here.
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
     * Shows the progress dialog, builds the report URL and queues a GET; rows land in
     * voidReportList through the listeners below. The arguments come to-date first, while the URL
     * lists from_date before to_date.
     */
    private void fetchData(String toDateValue, String fromDateValue, String phoneNumber) {

        Helpers.showDialog();

        // The phone number goes through Helpers.removeSpecialCharacters. The date strings are
        // appended as they are, slashes included.
        String url = AppConfig.watcher_reports_url + Helpers.removeSpecialCharacters(phoneNumber) + "?q=voids&from_date=" + fromDateValue + "&to_date=" + toDateValue;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    // Cleared before parsing so each response replaces the previous rows instead
                    // of appending to them.
                    voidReportList.clear();
                    JSONArray voidList = new JSONArray(response);

                    // US currency format, so an amount of 12.5 shows as $12.50.
                    NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.US);

                    for (int i = 0; i < voidList.length(); i++) {
                        JSONObject order = voidList.getJSONObject(i);

                        Item listItem = new Item();

                        // The timestamp is split on runs of whitespace, and its first three parts
                        // are rejoined with single spaces. Fewer than three parts throws and ends
                        // in the catch below, which empties the list.
                        String[] dateTime = order.getString("voiddatetime").split("\\s+");

                        // Each void becomes one Item whose name holds five labelled lines.
                        // getString and getDouble throw on a missing key, which also ends in the
                        // catch.
                        listItem.setName("Void Amount: " + nf.format(order.getDouble("voidamount")) + "\nEmployee: " + order.getString("employeeid") + "\nOrder: " + order.getString("orderid") + "\nVoid Reason: " + order.getString("voidreason") + "\nDate/Time: " + dateTime[0] + " " + dateTime[1] + " " + dateTime[2]);
                        voidReportList.add(listItem);
                    }

                    // An empty array yields one placeholder row instead of a blank list.
                    if (voidList.length() == 0) {
                        Item listItem = new Item();
                        listItem.setName("No Voids for selected timeframe");
                        voidReportList.add(listItem);
                    }

                    adapter.notifyDataSetChanged();

                    Helpers.hideDialog();

                } catch (Exception e) {
                    // Any parse failure logs, empties the list and hides the dialog, and no alert
                    // is shown in this case.
                    Log.e("Exception", Log.getStackTraceString(e));
                    voidReportList.clear();
                    adapter.notifyDataSetChanged();
                    Helpers.hideDialog();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Maps the Volley error class to a message. An error matching none of the checks
                // leaves the message empty, and the Retry/Cancel alert still opens with it.
                Helpers.hideDialog();
                String errorMsg = "";
                if (error instanceof NetworkError) {
                    errorMsg = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    errorMsg = "Server not found. Please try again";
                } else if (error instanceof AuthFailureError) {
                    errorMsg = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    errorMsg = "Parsing error! Please try again after some time!!";
                } else if (error instanceof NoConnectionError) {
                    errorMsg = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof TimeoutError) {
                    // Only a timeout clears the list; the other error kinds keep the rows of the
                    // last successful fetch.
                    voidReportList.clear();
                    adapter.notifyDataSetChanged();
                    errorMsg = "Request Timed out!";
                }

                errorAlert(errorMsg);
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // If a response with status 503 is parsed, the timed-out alert opens and the
                // normal string parse still runs.
                if (response.statusCode == 503) {
                    errorAlert("Request Timed out!");
                }
                return super.parseNetworkResponse(response);
            }
        };

        // Each attempt has a 7 second timeout, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                7000 /*7 seconds*/,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest, tag_string_req);
    }

    /**
     * One-button notice. Dismissing it changes nothing, and the fields keep the rejected dates.
     */
    private void wrongDateAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(VoidReports.this);
        builder.setMessage("Invalid date range");
        builder.setPositiveButton("Ok", null);
        builder.show();
    }

    /**
     * Retry reruns fetchData with the current date strings and the same company position. Cancel
     * only closes the alert.
     */
    private void errorAlert(String errorMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(VoidReports.this);
        builder.setMessage(errorMsg);
        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                fetchData(toDateValue, fromDateValue, Helpers.companiesList.get(ReportsActivity.pos).getPhoneNumber());
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Parses a UTC timestamp shaped yyyy-MM-dd'T'HH:mm:ss'Z', with Z taken as a literal character.
     * On a parse failure it prints the stack trace and returns null, so callers must handle null.
     */
    public static Date fromISO8601UTC(String dateStr) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(tz);

        try {
            return df.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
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

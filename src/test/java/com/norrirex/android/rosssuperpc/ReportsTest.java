/*
 * Tests the reports menu and the three report screens for the first company. Report requests go to
 * /reports/ plus the phone digits, with q naming the report and from_date and to_date in M/d/yyyy.
 * Each screen loads today's range on start and reloads when a date is picked. A from date after
 * the to date is refused, with an empty list and no request. rows binds every adapter position and
 * joins the item_name texts with '|', so the whole list, placeholder row included, is compared as
 * one string. The retry alert, cancelling from the progress dialog and alerts dropped once a
 * screen is gone are also covered.
 */
package com.norrirex.android.rosssuperpc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.norrirex.android.rosssuperpc.Activities.DiscountReport;
import com.norrirex.android.rosssuperpc.Activities.ReportsActivity;
import com.norrirex.android.rosssuperpc.Activities.SalesActivity;
import com.norrirex.android.rosssuperpc.Activities.VoidReports;
import com.norrirex.android.rosssuperpc.Helpers.Helpers;
import com.norrirex.android.rosssuperpc.Models.AppConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ReportsTest extends AppTest {
    /**
     * The same unpadded form the screens send, such as 12/1/2026.
     */
    private static final String TODAY = new SimpleDateFormat("M/d/yyyy").format(new Date());
    private static final String SALES = "/reports/5555550101?q=sales", VOIDS = "/reports/5555550101?q=voids",
            DISCOUNTS = "/reports/5555550101?q=discounts";

    @Before
    public void firstCompany() {
        companies("Main St Diner|(555) 555-0101|s1|connected");
        // The report screens below are built without a position extra; the static pos is set to
        // the first company.
        ReportsActivity.pos = 0;
    }

    private static String rows(Activity activity, int listId) {
        waitFor(() -> true);
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        StringBuilder text = new StringBuilder();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Binds each position into a fresh holder instead of reading the laid-out rows, so
            // rows off screen count too.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            text.append(((TextView) row.itemView.findViewById(R.id.item_name)).getText()).append("|");
        }
        return text.toString();
    }

    private static void pick(Activity activity, int fieldId, int year, int month, int day) {
        activity.findViewById(fieldId).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month is passed 1-based and converted to the picker's 0-based form, so December, 12,
        // becomes 11.
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    @Test
    public void reportsMenuOpensEachReportForTheCompany() {
        Intent intent = new Intent().putExtra(AppConfig.selectedItemPosition, 0);
        ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class, intent).setup().get();
        Class<?>[] screens = {SalesActivity.class, VoidReports.class, DiscountReport.class};
        for (int i = 0; i < 3; i++) {
            tapRow(reports, R.id.reports_list, i);
            Intent next = nextStarted(reports);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Row i opens screen i and passes the company position on.
            assertEquals(0, next.getIntExtra(AppConfig.selectedItemPosition, -1));
        }
    }

    @Test
    public void salesShowsTodaysTotalThenThePickedRange() {
        replies.put(SALES, "{\"totalsales\":1234.5}");
        SalesActivity sales = Robolectric.buildActivity(SalesActivity.class).setup().get();
        // 1234.5 is shown as currency with a thousands separator and two decimals: $1,234.50.
        waitFor(() -> rows(sales, R.id.sales_report_list).equals("Sales: $1,234.50|"));
        assertEquals(SALES + "&from_date=" + TODAY + "&to_date=" + TODAY, request(SALES).uri);

        requests.clear();
        pick(sales, R.id.from_date, 2026, 12, 1);
        pick(sales, R.id.to_date, 2026, 12, 16);
        // Each pick sends a request, so two picks make two; the second carries both picked dates.
        waitFor(() -> requests.size() == 2);
        assertEquals(SALES + "&from_date=12/1/2026&to_date=12/16/2026", requests.get(1).uri);

        // a from date after the to date is refused and empties the list
        requests.clear();
        // From the 17th against a to date of the 16th is refused.
        pick(sales, R.id.from_date, 2026, 12, 17);
        assertEquals("Invalid date range", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("", rows(sales, R.id.sales_report_list));
        // The refused range sent nothing.
        assertEquals(0, requests.size());
    }

    @Test
    public void serverErrorOffersRetryAndCancelDropsTheRequest() {
        // The alert shows fixed text, not the server's "down" message.
        replies.put(SALES, "!{\"message\":\"down\"}");
        SalesActivity sales = Robolectric.buildActivity(SalesActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Server not found. Please try again", shadowOf(alert).getMessage());

        replies.put(SALES, "{\"totalsales\":10}");
        requests.clear();
        // The positive button retries the same range, now answered with a total.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(sales, R.id.sales_report_list).equals("Sales: $10.00|"));
        assertEquals(SALES + "&from_date=" + TODAY + "&to_date=" + TODAY, request(SALES).uri);

        // Cancel on the progress dialog: the reply that comes is not shown
        replies.put(SALES, "~{\"totalsales\":99}");
        // Picking a date starts a load whose progress dialog is the shared Helpers.pDialog.
        pick(sales, R.id.from_date, 2026, 1, 1);
        Helpers.pDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The request still reaches the server after the cancel.
        waitForRequest(SALES + "&from_date=1/1/2026");
        pause(1500);
        // Well after the reply, the list still shows the earlier total.
        assertEquals("Sales: $10.00|", rows(sales, R.id.sales_report_list));
    }

    @Test
    public void aReportLeftOrTurnedWhileLoadingShowsNoLateAlert() {
        // The key covers every report path, so all three screens get this failing reply.
        replies.put("/reports/", "~!{\"message\":\"down\"}");
        Class<?>[] screens = {SalesActivity.class, VoidReports.class, DiscountReport.class};
        for (Class<?> screen : screens) {
            requests.clear();
            // Dialogs are reset so the count below sees only this screen's alerts.
            ShadowDialog.reset();
            ActivityController<? extends Activity> report = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup();
            // Sales is recreated, as on rotation, and sends two requests; exactly one alert is
            // expected. The other screens are destroyed and no alert is expected.
            if (screen == SalesActivity.class)
                report.recreate();
            else
                report.pause().stop().destroy();
            waitFor(() -> requests.size() == (screen == SalesActivity.class ? 2 : 1));
            pause(1500);
            waitFor(() -> true);
            int alerts = 0;
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog instanceof AlertDialog && "Server not found. Please try again".equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
                    alerts++;
            // The screen's name labels the assertion when it fails.
            assertEquals(screen.getSimpleName(), screen == SalesActivity.class ? 1 : 0, alerts);
        }
    }

    @Test
    public void voidsShowOneRowEachOrNone() {
        replies.put(VOIDS, "[{\"voidamount\":4.25,\"employeeid\":\"7\",\"orderid\":\"1042\",\"voidreason\":\"Wrong item\","
                + "\"voiddatetime\":\"12/16/2026 10:15:00 AM\"}]");
        VoidReports voids = Robolectric.buildActivity(VoidReports.class).setup().get();
        waitFor(() -> !rows(voids, R.id.void_report_list).isEmpty());
        // Each void is one row of labelled lines joined by newlines, the amount with two decimals.
        assertEquals("Void Amount: $4.25\nEmployee: 7\nOrder: 1042\nVoid Reason: Wrong item\nDate/Time: 12/16/2026 10:15:00 AM|",
                rows(voids, R.id.void_report_list));

        replies.put(VOIDS, "[]");
        pick(voids, R.id.from_date_void, 2026, 1, 1);
        // An empty array shows a single placeholder row.
        waitFor(() -> rows(voids, R.id.void_report_list).equals("No Voids for selected timeframe|"));
        pick(voids, R.id.to_date_void, 2025, 1, 1);
        // A to date before the picked from date empties the list.
        assertEquals("", rows(voids, R.id.void_report_list));
    }

    @Test
    public void discountsShowEachKindWithItsLabelsOrNone() {
        // The three kinds use different key spellings for the order ID, and the cash kind has no
        // discount name.
        replies.put(DISCOUNTS, "{\"orderdisc\":[{\"DiscountAmountUsed\":\"5.00\",\"DiscountID\":\"Happy Hour\",\"EmployeeID\":\"7\","
                + "\"OrderID\":\"1043\",\"OrderDateTime\":\"d1\"}],\"cashdisc\":[{\"CashDiscountAmount\":\"2.5\","
                + "\"CashDiscountApprovalEmpID\":\"3\",\"orderid\":\"1044\",\"OrderDateTime\":\"d2\"}],\"itemdisc\":[{"
                + "\"DiscountAmountUsed\":\"1\",\"DiscountID\":\"Kids\",\"EmployeeID\":\"7\",\"OrderId\":\"1045\",\"OrderDateTime\":\"d3\"}]}");
        DiscountReport discounts = Robolectric.buildActivity(DiscountReport.class).setup().get();
        waitFor(() -> !rows(discounts, R.id.discount_report_list).isEmpty());
        // Rows run order, cash, then item discounts. Amounts given as strings are reformatted, so
        // "2.5" becomes $2.50. The cash row has no name line.
        assertEquals("Discount Amount: $5.00\nDiscount Name: Happy Hour\nEmployee: 7\nOrder: 1043\nDate/Time: d1|"
                        + "Discount Amount: $2.50\nEmployee: 3\nOrder: 1044\nDate/Time: d2|"
                        + "Discount Amount: $1.00\nDiscount Name: Kids\nEmployee: 7\nOrder: 1045\nDate/Time: d3|",
                rows(discounts, R.id.discount_report_list));
        assertEquals(DISCOUNTS + "&from_date=" + TODAY + "&to_date=" + TODAY, request(DISCOUNTS).uri);

        replies.put(DISCOUNTS, "{\"orderdisc\":[],\"cashdisc\":[],\"itemdisc\":[]}");
        pick(discounts, R.id.to_date_discount, 2030, 1, 1);
        // All three arrays empty gives the single placeholder row.
        waitFor(() -> rows(discounts, R.id.discount_report_list).equals("No discount for selected timeframe|"));
    }
}

/*
 * Tests the company list, each company's menu and the background status polling against canned
 * server replies keyed by request path. Each test starts logged in with two companies. The stored
 * statuses are the opposite of what the status replies return, so a dot that changes colour shows
 * a fresh fetch. openList waits until the polling service has been queued. The menu tests build
 * MenuSelection directly with a position extra, and set the static List.isSingle themselves rather
 * than rely on what an earlier test left. Screens started from the menu are compared as
 * "SimpleName@position" strings.
 */
package com.norrirex.android.rosssuperpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrirex.android.rosssuperpc.Activities.EmailActivity;
import com.norrirex.android.rosssuperpc.Activities.FetchStatusService;
import com.norrirex.android.rosssuperpc.Activities.List;
import com.norrirex.android.rosssuperpc.Activities.LoginActivity;
import com.norrirex.android.rosssuperpc.Activities.MenuSelection;
import com.norrirex.android.rosssuperpc.Activities.OrderListActivity;
import com.norrirex.android.rosssuperpc.Activities.ReportsActivity;
import com.norrirex.android.rosssuperpc.Activities.VideoStreamingActivity;
import com.norrirex.android.rosssuperpc.Helpers.Helpers;
import com.norrirex.android.rosssuperpc.Models.AppConfig;
import com.norrirex.android.rosssuperpc.Models.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;

public class CompanyTest extends AppTest {
    /**
     * Company records in the form the login reply takes, built from name, phone and streaming ID.
     * Every login in this class returns both in this order, so a re-login keeps the list positions
     * stable.
     */
    private static final String DINER = company("Main St Diner", "(555) 555-0101", "s1");
    private static final String GRILL = company("Harbor Grill", "(555) 555-0102", "s2");

    @Before
    public void loggedIn() {
        // Stored credentials plus loginStatus true let the screens treat the user as signed in.
        // Access 1 is the level under which the menu keeps its Reports row; the reports test shows
        // that 0 leaves four rows.
        prefs().edit().putString(AppPreferences.email, "owner@diner.com").putString(AppPreferences.password, "secret")
                .putBoolean(AppPreferences.loginStatus, true).putInt(AppPreferences.access, 1).apply();
        // Stored as first disconnected and second connected, the reverse of the status replies
        // below, so any dot matching a reply came from a fetch and not from storage.
        companies("Main St Diner|(555) 555-0101|s1|disconnected", "Harbor Grill|(555) 555-0102|s2|connected");
        replies.put("/login", loginReply(1, DINER, GRILL));
        // Status requests are keyed by the phone number reduced to its digits.
        replies.put("/status/5555550101", "{\"stat\":\"connected\"}");
        replies.put("/status/5555550102", "{\"stat\":\"disconnected\"}");
    }

    /**
     * peekNextStartedService leaves the queued intent in place, so the polling test can still take
     * it with getNextStartedService.
     */
    private ActivityController<List> openList() {
        ActivityController<List> list = Robolectric.buildActivity(List.class).setup();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        return list;
    }

    private static int dot(Activity activity, int listId, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        // The row must already be laid out; findViewHolderForAdapterPosition gives null for a row
        // with no view, and this line would then throw.
        ImageView dot = (ImageView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.indicator_icon);
        return shadowOf(dot.getDrawable()).getCreatedFromResId();
    }

    private static CharSequence dialogMessage() {
        // Serves both the info dialog and the offline-server warning, reading whichever dialog was
        // shown last.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    @Test
    public void listRefreshesOnStartAndShowsStatusDots() {
        List list = openList().get();
        // Row 1 was stored connected, so only the fetched disconnected reply can turn it red.
        waitFor(() -> dot(list, R.id.list, 1) == R.drawable.red_indicator);
        assertEquals(R.drawable.green_indicator, dot(list, R.id.list, 0));
        // The refresh signs in again with the stored password before fetching statuses.
        assertTrue(request("/login").body.contains("password=secret"));

        tapRow(list, R.id.list, 1);
        Intent menu = nextStarted(list);
        assertEquals(MenuSelection.class.getName(), menu.getComponent().getClassName());
        // The tapped row's position is passed on as the selected item.
        assertEquals(1, menu.getIntExtra(AppConfig.selectedItemPosition, -1));

        shadowOf(list).clickMenuItem(R.id.info);
        assertEquals("App Version 2.7", dialogMessage().toString());
        // Remember is switched on just before logout, so the checks below show logout keeping the
        // email while dropping the password and the login flag.
        prefs().edit().putBoolean(AppPreferences.remember, true).apply();
        shadowOf(list).clickMenuItem(R.id.logout);
        assertFalse(prefs().getBoolean(AppPreferences.loginStatus, false));
        assertNull(prefs().getString(AppPreferences.password, null));
        assertEquals("owner@diner.com", prefs().getString(AppPreferences.email, ""));
        assertTrue(list.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted(list).getComponent().getClassName());
    }

    @Test
    public void failedStatusLeavesTheCompanyDisconnectedAndStillStartsPolling() {
        // Marked connected first, so a red dot for this company can only come from the failed
        // fetch.
        Helpers.companiesList.get(0).setStatus("connected");
        replies.put("/status/5555550101", "!");
        List list = openList().get();
        // Waiting on the second row proves the round went on past the first company's failed
        // status.
        waitFor(() -> dot(list, R.id.list, 1) == R.drawable.red_indicator);
        assertEquals(R.drawable.red_indicator, dot(list, R.id.list, 0));
    }

    @Test
    public void singleCompanyOpensItsMenuAtOnce() {
        // With one company left, the list sets isSingle, finishes itself and opens that company's
        // menu without waiting for a tap.
        Helpers.companiesList.remove(1);
        List list = Robolectric.buildActivity(List.class).setup().get();
        assertTrue(List.isSingle);
        assertTrue(list.isFinishing());
        assertEquals(MenuSelection.class.getName(), nextStarted(list).getComponent().getClassName());
    }

    @Test
    public void statusServiceFetchesOnceEveryThirtySecondsThroughFailures() {
        ActivityController<List> list = openList();
        // The queued intent is taken so the test can run the service itself with the same intent.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FetchStatusService.class.getName(), service.getComponent().getClassName());
        // Lets the round started by the list apply its reply first, so it cannot pick up the
        // failing replies set next.
        waitFor(() -> "disconnected".equals(Helpers.companiesList.get(1).getStatus()));
        // From here the login fails, the first status fails and the second status flips to
        // connected.
        replies.put("/login", "!");
        replies.put("/status/5555550101", "!");
        replies.put("/status/5555550102", "{\"stat\":\"connected\"}");
        requests.clear();

        // started twice, as by two starts of the list: one round, whose failed login waits for the next
        IntentServiceController<FetchStatusService> polling = Robolectric.buildIntentService(FetchStatusService.class, service).create();
        polling.startCommand(0, 1);
        polling.startCommand(0, 2);
        // The 40-second limit covers one thirty-second wait between rounds plus slack.
        waitFor(40000, () -> request("/login") != null);
        pause(1000);
        // A second after the failed login there is still only that one request, so a failed login
        // sends no status requests and the second start added no parallel round.
        assertEquals(1, requests.size());
        replies.put("/login", loginReply(1, DINER, GRILL));
        // Login now succeeds; a further request within 40 seconds shows polling went on after the
        // failed round.
        waitFor(40000, () -> requests.size() > 1);
        list.destroy();
        // the failed status of the first company does not end the round
        waitFor(() -> "connected".equals(Helpers.companiesList.get(1).getStatus()));
        // The successful login stored the names again, comma-joined in reply order.
        assertEquals("Main St Diner,Harbor Grill", prefs().getString(AppPreferences.companies, ""));
    }

    private MenuSelection openMenu(int position) {
        Intent intent = new Intent().putExtra(AppConfig.selectedItemPosition, position);
        return Robolectric.buildActivity(MenuSelection.class, intent).setup().get();
    }

    /**
     * Returns null when nothing started. The regex drops everything up to the last dot, and -1
     * marks an intent without a position extra; for example ReportsActivity with position 1 gives
     * "ReportsActivity@1".
     */
    private static String startedScreen(Activity activity) {
        Intent next = nextStarted(activity);
        return next == null ? null : next.getComponent().getClassName().replaceFirst(".*\\.", "")
                + "@" + next.getIntExtra(AppConfig.selectedItemPosition, -1);
    }

    @Test
    public void companyMenuStartsEachScreenForTheCompany() {
        List.isSingle = false;
        MenuSelection menu = openMenu(1);
        // The title is the name of the company at position 1.
        assertEquals("Harbor Grill", menu.getTitle().toString());
        tapRow(menu, R.id.menu_selection_list, 0);
        assertEquals("ReportsActivity@1", startedScreen(menu));
        tapRow(menu, R.id.menu_selection_list, 1);
        assertEquals("OrderListActivity@1", startedScreen(menu));
        tapRow(menu, R.id.menu_selection_list, 2);
        Intent email = nextStarted(menu);
        // Row 2 builds its subject as "Menu Changes - " plus the company name, and passes pos 2,
        // the row index.
        assertEquals("Menu Changes - Harbor Grill", email.getStringExtra("subject"));
        assertEquals(2, email.getIntExtra("pos", 0));
        tapRow(menu, R.id.menu_selection_list, 3);
        email = nextStarted(menu);
        assertEquals(EmailActivity.class.getName(), email.getComponent().getClassName());
        assertEquals("Support Issue - Harbor Grill", email.getStringExtra("subject"));

        // video streaming asks for the camera, then the microphone, then starts
        tapRow(menu, R.id.menu_selection_list, 4);
        // Under Robolectric a permission request shows up as a started intent with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted(menu).getAction());
        // Camera and microphone share request code 2; the streaming screen starts only after the
        // second grant.
        grant(menu, 2, Manifest.permission.CAMERA);
        grant(menu, 2, Manifest.permission.RECORD_AUDIO);
        assertEquals(VideoStreamingActivity.class.getSimpleName() + "@1", startedScreen(menu));

        // call us dials after the phone permission
        menu.findViewById(R.id.call_us).performClick();
        // Request code 3 is for the phone. After the grant, ACTION_CALL places the call directly
        // instead of opening the dialer.
        grant(menu, 3, Manifest.permission.CALL_PHONE);
        Intent dial = nextStarted(menu);
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertTrue(dial.getData().toString().startsWith("tel:"));
    }

    @Test
    public void reportsNeedReportAccessAndAConnectedServer() {
        List.isSingle = false;
        // Position 0 is the company stored disconnected, so with access 1 the Reports row shows a
        // warning and starts nothing.
        MenuSelection menu = openMenu(0);
        tapRow(menu, R.id.menu_selection_list, 0);
        assertNull(nextStarted(menu));
        assertTrue(dialogMessage().toString().startsWith("Please make sure your main POS server is online"));

        // With access 0 the rebuilt menu drops the Reports row, leaving four, so row 0 now opens
        // the order list.
        prefs().edit().putInt(AppPreferences.access, 0).apply();
        menu = openMenu(0);
        RecyclerView rows = (RecyclerView) menu.findViewById(R.id.menu_selection_list);
        assertEquals(4, rows.getAdapter().getItemCount());
        tapRow(menu, R.id.menu_selection_list, 0);
        assertEquals(OrderListActivity.class.getSimpleName() + "@0", startedScreen(menu));
    }

    @Test
    public void singleCompanyMenuShowsLiveStatusAndLogout() {
        List.isSingle = true;
        Helpers.companiesList.remove(1);
        // The login reply now lists one company, matching the trimmed list.
        replies.put("/login", loginReply(1, DINER));
        MenuSelection menu = openMenu(0);
        ImageView dot = (ImageView) menu.findViewById(R.id.indicator_icon_bar);
        // The single-company menu has its own status icon in the bar, empty until the fetch
        // completes.
        waitFor(() -> dot.getDrawable() != null);
        // Green follows the status reply, not the stored "disconnected".
        assertEquals(R.drawable.green_indicator, shadowOf(dot.getDrawable()).getCreatedFromResId());
        assertEquals("connected", Helpers.companiesList.get(0).getStatus());

        shadowOf(menu).clickMenuItem(R.id.logout);
        assertFalse(prefs().getBoolean(AppPreferences.loginStatus, true));
        // "@-1" means the login screen gets no position extra.
        assertEquals(LoginActivity.class.getSimpleName() + "@-1", startedScreen(menu));
    }
}

/*
 * Tests sign-in, input checks, the stored-login shortcut and password reset through the real
 * activities, with server replies set per test. A successful login is judged by what it leaves
 * behind: comma-joined names, IDs and statuses, the access level and the login flag in
 * preferences, plus Helpers.companiesList. The list screen later rebuilds that list from the same
 * preferences. On a click, the form checks its fields first, then connectivity, and only then
 * sends a request.
 */
package com.norrirex.android.rosssuperpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TextInputLayout;
import android.widget.CheckBox;

import com.norrirex.android.rosssuperpc.Activities.ForgotPasswordActivity;
import com.norrirex.android.rosssuperpc.Activities.List;
import com.norrirex.android.rosssuperpc.Activities.LoginActivity;
import com.norrirex.android.rosssuperpc.Helpers.Helpers;
import com.norrirex.android.rosssuperpc.Models.AppPreferences;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    /**
     * Builds the login screen and types both fields, leaving the click to the caller.
     */
    private LoginActivity loginWith(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email_wrapper, email);
        type(login, R.id.pwd_wrapper, password);
        return login;
    }

    @Test
    public void logsInAndReachesTheCompanyList() {
        replies.put("/login", loginReply(1, company("Main St Diner", "(555) 555-0101", "s1"),
                company("Harbor Grill", "(555) 555-0102", "s2")));
        // The two status replies differ, so the stored status string shows each company got its
        // own reply.
        replies.put("/status/5555550101", "{\"stat\":\"connected\"}");
        replies.put("/status/5555550102", "{\"stat\":\"disconnected\"}");
        LoginActivity login = loginWith("owner@diner.com", "secret");
        ((CheckBox) login.findViewById(R.id.remember)).setChecked(true);
        // Remember is ticked before the click so a later start can refill the email.
        login.findViewById(R.id.login).performClick();

        // The reply is handled after the click returns, so the test waits for the screen to
        // finish.
        waitFor(login::isFinishing);
        Intent next = nextStarted(login);
        assertEquals(List.class.getName(), next.getComponent().getClassName());
        // The body is form-encoded, with '@' sent as %40.
        assertTrue(request("/login").body.contains("email=owner%40diner.com"));
        assertEquals("Main St Diner,Harbor Grill", prefs().getString(AppPreferences.companies, ""));
        assertEquals("s1,s2", prefs().getString(AppPreferences.companies_ids, ""));
        // The login fetched each company's status before moving on, storing them in company order.
        assertEquals("connected,disconnected", prefs().getString(AppPreferences.companyStatus, ""));
        assertEquals(1, prefs().getInt(AppPreferences.access, 0));
        assertTrue(prefs().getBoolean(AppPreferences.loginStatus, false));
        assertEquals("connected", Helpers.companiesList.get(0).getStatus());

        // Remember me: the next start fills the email
        prefs().edit().putBoolean(AppPreferences.loginStatus, false).apply();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("owner@diner.com", ((TextInputLayout) again.findViewById(R.id.email_wrapper)).getEditText().getText().toString());
    }

    @Test
    public void refusesBadInputAndNoConnection() {
        LoginActivity login = loginWith("", "");
        login.findViewById(R.id.login).performClick();
        // Both fields get their own error in one click.
        assertEquals("Please enter your email", error(login, R.id.email_wrapper));
        assertEquals("Please enter your password", error(login, R.id.pwd_wrapper));

        // An address without a dot in the domain is refused. The mixed-case address with a
        // subdomain, a hyphen and a digit that follows is accepted.
        type(login, R.id.email_wrapper, "owner@diner");
        login.findViewById(R.id.login).performClick();
        assertEquals("Please enter email in correct format", error(login, R.id.email_wrapper));

        type(login, R.id.email_wrapper, "Owner@mail.my-diner2.com");
        type(login, R.id.pwd_wrapper, "secret");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so the click ends in a toast after validation passes.
        shadowOf(cm).setActiveNetworkInfo(null);
        login.findViewById(R.id.login).performClick();
        assertEquals("Please check your internet connection!", ShadowToast.getTextOfLatestToast());
        // The email error from the previous attempt is cleared once the address is valid.
        assertNull(error(login, R.id.email_wrapper));
        assertTrue(requests.isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        // A reply with status false: its message is shown as a toast word for word, and the screen
        // stays open.
        replies.put("/login", "{\"status\":false,\"message\":\"Incorrect email or password\"}");
        LoginActivity login = loginWith("owner@diner.com", "wrong");
        login.findViewById(R.id.login).performClick();
        waitFor(() -> "Incorrect email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(prefs().getBoolean(AppPreferences.loginStatus, false));
    }

    @Test
    public void storedLoginOpensTheListFromThePreferences() {
        // Preferences as an earlier login would have left them, phone numbers included.
        prefs().edit().putBoolean(AppPreferences.loginStatus, true).putString(AppPreferences.companies, "Main St Diner,Harbor Grill")
                .putString(AppPreferences.companies_ids, "s1,s2").putString(AppPreferences.phoneNumbers, "(555) 555-0101,(555) 555-0102")
                .putString(AppPreferences.companyStatus, "connected,disconnected").apply();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With the login flag set, the screen finishes during setup and starts the list.
        assertTrue(login.isFinishing());
        Intent next = nextStarted(login);
        assertEquals(List.class.getName(), next.getComponent().getClassName());

        // The list splits each stored string at commas and pairs the parts by index, so index 1
        // takes the second name, ID and status.
        Robolectric.buildActivity(List.class, next).setup();
        assertEquals(2, Helpers.companiesList.size());
        assertEquals("Harbor Grill", Helpers.companiesList.get(1).getName());
        assertEquals("s2", Helpers.companiesList.get(1).getStreamingID());
        assertEquals("disconnected", Helpers.companiesList.get(1).getStatus());
    }

    @Test
    public void resetsAPasswordAndClosesOnlyOnSuccess() {
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        forgot.findViewById(R.id.forgot_submit_btn).performClick();
        // Submitting empty shows an error and sends nothing.
        assertEquals("Please enter your email", error(forgot, R.id.forgot_email_wrapper));
        type(forgot, R.id.forgot_email_wrapper, "owner");
        forgot.findViewById(R.id.forgot_submit_btn).performClick();
        assertEquals("Please enter email in correct format", error(forgot, R.id.forgot_email_wrapper));

        // A failed reset keeps the screen open and toasts the server's message.
        replies.put("/email", "{\"status\":false,\"message\":\"No account with this email\"}");
        type(forgot, R.id.forgot_email_wrapper, "Owner@mail.my-diner2.com");
        forgot.findViewById(R.id.forgot_submit_btn).performClick();
        waitFor(() -> "No account with this email".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(forgot.isFinishing());
        // The reset goes out as a multipart form of type forgot_password, with the address as
        // sender.
        Map<String, String> fields = multipart(request("/email"));
        assertEquals("forgot_password", fields.get("email_type"));
        assertEquals("Owner@mail.my-diner2.com", fields.get("sender"));

        replies.put("/email", "{\"status\":true,\"message\":\"Reset link sent\"}");
        // The same address sent again, now answered with status true, closes the screen and toasts
        // the server's message.
        forgot.findViewById(R.id.forgot_submit_btn).performClick();
        waitFor(forgot::isFinishing);
        assertEquals("Reset link sent", ShadowToast.getTextOfLatestToast());
    }
}

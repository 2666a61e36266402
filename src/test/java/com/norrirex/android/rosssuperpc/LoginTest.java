package com.norrirex.android.rosssuperpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;

import com.norrirex.android.rosssuperpc.Activities.List;
import com.norrirex.android.rosssuperpc.Activities.LoginActivity;
import com.norrirex.android.rosssuperpc.Helpers.Helpers;
import com.norrirex.android.rosssuperpc.Models.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {

    @Test
    public void logsInAndReachesTheCompanyList() {
        replies.put("/login", loginReply(1, company("Main St Diner", "(555) 555-0101", "s1"),
                company("Harbor Grill", "(555) 555-0102", "s2")));
        replies.put("/status/5555550101", "{\"stat\":\"connected\"}");
        replies.put("/status/5555550102", "{\"stat\":\"disconnected\"}");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email_wrapper, "owner@diner.com");
        type(login, R.id.pwd_wrapper, "secret");
        ((CheckBox) login.findViewById(R.id.remember)).setChecked(true);
        login.findViewById(R.id.login).performClick();

        waitFor(login::isFinishing);
        Intent next = nextStarted(login);
        assertEquals(List.class.getName(), next.getComponent().getClassName());
        assertTrue(request("/login").body.contains("email=owner%40diner.com"));
        assertEquals("Main St Diner,Harbor Grill", prefs().getString(AppPreferences.companies, ""));
        assertEquals("s1,s2", prefs().getString(AppPreferences.companies_ids, ""));
        assertEquals("connected,disconnected", prefs().getString(AppPreferences.companyStatus, ""));
        assertEquals(1, prefs().getInt(AppPreferences.access, 0));
        assertTrue(prefs().getBoolean(AppPreferences.loginStatus, false));
        assertEquals("connected", Helpers.companiesList.get(0).getStatus());
    }
}

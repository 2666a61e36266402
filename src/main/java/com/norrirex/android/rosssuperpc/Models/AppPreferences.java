package com.norrirex.android.rosssuperpc.Models;

/**
 * The preference file that holds the login and the companies, and its keys.
 */
public class AppPreferences {
    public static final String LoginPref = "login_pref";

    public static final String loginStatus = "login_status";
    public static final String remember = "remember";
    public static final String email = "email";
    public static final String password = "password";
    public static final String access = "report_access";

    // comma separated, one entry a company, in the same order
    public static final String companies = "companies";
    public static final String companies_ids = "companies_ids";
    public static final String phoneNumbers = "phone_numbers";
    public static final String companyStatus = "company_status";
}

package com.norrirex.android.rosssuperpc.Models;

/**
 * Backend URLs, request field names, reply keys and status values, and the intent extra that
 * carries the selected company's position.
 */
public class AppConfig {
    public static final String BASE_URL = "http://localhost:8080/";

    public static final String LOGIN = BASE_URL + "login";
    // GET, followed by the business number's digits
    public static final String watcher_status_url = BASE_URL + "status/";
    // GET, followed by the business number's digits and ?q=sales|voids|discounts&from_date=&to_date=
    public static final String watcher_reports_url = BASE_URL + "reports/";
    // POST, multipart/form-data
    public static final String send_email_url = BASE_URL + "email";
    // POST, chunked, followed by the company's streaming id
    public static final String streaming_url = BASE_URL + "stream/";

    // login form fields
    public static final String entryPoint = "entry_point";
    public static final String entryPtValue = "mobile_app";
    public static final String email = "email";
    public static final String password = "password";

    // login reply keys
    public static final String name = "name";
    public static final String business_number = "business_number";
    public static final String streaming_id = "streaming_id";
    public static final String report_access = "report_access";

    // POS server status values
    public static final String connected_status = "connected";
    public static final String discon_status = "disconnected";

    public static final String selectedItemPosition = "selected_item_position";
}

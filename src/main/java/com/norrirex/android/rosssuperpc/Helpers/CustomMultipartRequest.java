/*
 * Builds a multipart/form-data body in memory from text params and files, and parses the reply as
 * a JSONObject for Volley. The boundary is fixed at construction and shared by getBodyContentType
 * and getBody, so the header and the body always agree. getHeaders supplies the rest of the
 * caller's headers. Volley delivers the parsed reply through deliverResponse to the listener;
 * parse failures go to the error listener as a ParseError.
 */
package com.norrirex.android.rosssuperpc.Helpers;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the params as text fields and the files as file fields of a multipart/form-data body, and
 * answers the reply as a JSONObject.
 */
public class CustomMultipartRequest extends Request<JSONObject> {
    /**
     * Milliseconds make the boundary differ between requests; the boundary must not occur inside
     * any part's content.
     */
    private final String boundary = "----RossSuperPC" + System.currentTimeMillis();
    private final Response.Listener<JSONObject> listener;
    private final Map<String, File> files;
    private final Map<String, String> params;
    private final Map<String, String> headers;

    public CustomMultipartRequest(int method, Context context, String url, Response.Listener<JSONObject> listener,
                                  Response.ErrorListener errorListener, Map<String, File> files,
                                  Map<String, String> params, Map<String, String> headers) {
        super(method, url, errorListener);
        this.listener = listener;
        this.files = files;
        this.params = params;
        this.headers = headers;
    }

    /**
     * The caller's headers, less its content type: getBodyContentType gives it with the boundary.
     */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> all = new HashMap<>();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // Compared ignoring case, so SignUpActivity's "Content-type" is dropped too.
            if (!header.getKey().equalsIgnoreCase("Content-Type"))
                all.put(header.getKey(), header.getValue());
        }
        return all;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                        + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
                body.write(param.getValue().getBytes("UTF-8"));
                body.write("\r\n".getBytes("UTF-8"));
            }
            // Each file is read whole into memory in 8192-byte reads and sent as
            // application/octet-stream under its file name.
            for (Map.Entry<String, File> file : files.entrySet()) {
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                        + "\"; filename=\"" + file.getValue().getName()
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                FileInputStream in = new FileInputStream(file.getValue());
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    body.write(buffer, 0, n);
                in.close();
                body.write("\r\n".getBytes("UTF-8"));
            }
            // The closing delimiter ends in two dashes; with no params and no files, the body is
            // this line alone.
            body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        } catch (IOException e) {
            // On a read error the stack trace is printed and the bytes written so far are sent.
            e.printStackTrace();
        }
        return body.toByteArray();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the reply's Content-Type, or UTF-8 when none is given. An
            // unknown charset, which is an IOException, or text that is not a JSON object becomes
            // a ParseError.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}

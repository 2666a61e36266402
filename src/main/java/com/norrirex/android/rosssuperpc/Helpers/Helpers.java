package com.norrirex.android.rosssuperpc.Helpers;

import android.app.ProgressDialog;
import android.content.Context;

import com.norrirex.android.rosssuperpc.Models.Item;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * State and helpers shared by the screens: the progress dialog of the current screen and the
 * companies of the logged in user.
 */
public class Helpers {
    public static ProgressDialog pDialog;
    public static ArrayList<Item> companiesList = new ArrayList<>();

    public static void showDialog() {
        if (pDialog != null && !pDialog.isShowing())
            pDialog.show();
    }

    public static void hideDialog() {
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Appends the text to the app's private file of that name.
     */
    public static void writeToFile(String data, Context context, String fileName) {
        try {
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_APPEND);
            out.write(data.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps letters and digits only: "(555) 555-0101" gives "5555550101".
     */
    public static String removeSpecialCharacters(String s) {
        return s.replaceAll("[^a-zA-Z0-9]", "");
    }

    /**
     * Joins the companies' names (0), streaming ids (1), phone numbers (2) or statuses (3) with
     * commas, in list order.
     */
    public static String makeCommaSeparatedCompanyNames(int field) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < companiesList.size(); i++) {
            Item item = companiesList.get(i);
            String value = field == 0 ? item.getName() : field == 1 ? item.getStreamingID()
                    : field == 2 ? item.getPhoneNumber() : item.getStatus();
            if (i > 0)
                joined.append(",");
            joined.append(value);
        }
        return joined.toString();
    }

    /**
     * Both dates as M/d/yyyy. False when the from date is after the to date, or either cannot be
     * read.
     */
    public static boolean isValidDateRange(String fromDate, String toDate) {
        SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy");
        try {
            return !format.parse(fromDate).after(format.parse(toDate));
        } catch (ParseException e) {
            return false;
        }
    }
}

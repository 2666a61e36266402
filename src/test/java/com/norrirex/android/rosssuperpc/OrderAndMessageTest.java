/*
 * Tests the supplies order screen and the email screen, which both post a multipart form to the
 * email endpoint; their fields are checked one by one. The order screen is driven through the plus
 * and minus buttons of each row's CounterView. A nonzero ink count shows a printer picker that
 * must be set before sending. The email screen is driven through a gallery attachment, a camera
 * attachment, the removal cross, and a failed then a successful send. Each screen opens for
 * position 1, so that company's streaming ID comes back as restaurant_id.
 */
package com.norrirex.android.rosssuperpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norrirex.android.rosssuperpc.Activities.EmailActivity;
import com.norrirex.android.rosssuperpc.Activities.OrderListActivity;
import com.norrirex.android.rosssuperpc.Models.AppConfig;
import com.norrirex.android.rosssuperpc.Models.AppPreferences;
import com.norrirex.android.rosssuperpc.utils.CounterView;

import in.myinnos.awesomeimagepicker.activities.AlbumSelectActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class OrderAndMessageTest extends AppTest {

    @Before
    public void loggedIn() {
        // Both companies are connected, so nothing here depends on status.
        companies("Main St Diner|(555) 555-0101|s1|connected", "Harbor Grill|(555) 555-0102|s2|connected");
        prefs().edit().putString(AppPreferences.email, "owner@diner.com").apply();
        // Default reply is a success; tests swap it to check failure.
        replies.put("/email", "{\"status\":true,\"message\":\"sent\"}");
    }

    private static OrderListActivity openOrder() {
        Intent intent = new Intent().putExtra(AppConfig.selectedItemPosition, 1);
        return Robolectric.buildActivity(OrderListActivity.class, intent).setup().get();
    }

    /** Presses a row's plus (1) or minus (0). */
    private static void press(OrderListActivity order, int row, int plusOrMinus) {
        // The row is scrolled into view first, since a row off screen has no view holder to click.
        RecyclerView list = (RecyclerView) order.findViewById(R.id.order_list);
        list.scrollToPosition(row);
        waitFor(() -> list.findViewHolderForAdapterPosition(row) != null);
        CounterView counter = (CounterView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.itemCounter);
        // Plus is the counter's third child and minus its first.
        counter.getChildAt(plusOrMinus == 1 ? 2 : 0).performClick();
    }

    @Test
    public void ordersSuppliesWithAPrinterForInk() {
        OrderListActivity order = openOrder();
        View picker = order.findViewById(R.id.printer_brand_name_wrapper);
        // The picker stays hidden while no ink is ordered.
        assertTrue(picker.getVisibility() != View.VISIBLE);
        press(order, 0, 1);
        press(order, 0, 1);
        // Row 0 twice and row 4, the ink, once; the ink count above zero brings up the picker.
        press(order, 4, 1);
        assertEquals(View.VISIBLE, picker.getVisibility());
        // Sending with ink but no printer chosen is refused with a toast.
        order.findViewById(R.id.printer_req_send).performClick();
        assertEquals("Please select a printer", ShadowToast.getTextOfLatestToast());

        ((Spinner) order.findViewById(R.id.printer_brand_name)).setSelection(3, false);
        // Position 3 is a real brand; the test waits until the selection shows in spinner_text
        // before sending.
        waitFor(() -> "Epson".equals(((TextView) order.findViewById(R.id.spinner_text)).getText().toString()));
        order.findViewById(R.id.printer_req_send).performClick();
        // The screen finishes on send at once; the request itself is awaited afterwards.
        assertTrue(order.isFinishing());
        Map<String, String> fields = multipart(waitForRequest("/email"));
        // Only rows with a nonzero count are sent, as a JSON array of title and qty in row order.
        assertEquals("[{\"title\":\"Thermal paper for receipt printer\",\"qty\":2},{\"title\":\"12-Pack of ink cartridges\",\"qty\":1}]",
                fields.get("order_items"));
        assertEquals("order", fields.get("email_type"));
        // s2 is the streaming ID of position 1.
        assertEquals("s2", fields.get("restaurant_id"));
        assertEquals("Epson", fields.get("kitchen_printer_brand"));
        assertEquals("Supplies order - Harbor Grill", fields.get("subject"));
        assertEquals("owner@diner.com", fields.get("sender"));
    }

    @Test
    public void refusesAnEmptyOrderAndHidesThePickerAtZeroInk() {
        OrderListActivity order = openOrder();
        press(order, 4, 1);
        // Minus twice after one plus brings the ink back to zero, and the picker hides again.
        press(order, 4, 0);
        press(order, 4, 0);
        assertTrue(order.findViewById(R.id.printer_brand_name_wrapper).getVisibility() != View.VISIBLE);
        order.findViewById(R.id.printer_req_send).performClick();
        // The order has no counted items, so nothing is sent.
        assertEquals("Please select at least 1 product to place order", ShadowToast.getTextOfLatestToast());

        // a new order screen starts from nothing, as its counters show
        press(order, 1, 1);
        // The earlier press on row 1 does not carry into this new screen, which again refuses to
        // send.
        order = openOrder();
        order.findViewById(R.id.printer_req_send).performClick();
        assertEquals("Please select at least 1 product to place order", ShadowToast.getTextOfLatestToast());
        // Neither refused send reached the server.
        assertTrue(requests.isEmpty());
    }

    private static File file(File dir, String name, String content) throws IOException {
        // Parent folders are created first so the write cannot fail on a missing directory.
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes("UTF-8"));
        out.close();
        return file;
    }

    private static String attachments(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.attachments);
        StringBuilder names = new StringBuilder();
        // Each name is followed by '|', so one attachment reads "menu.png|" and none reads "".
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.attachment_name)).getText()).append("|");
        return names.toString();
    }

    @Test
    public void sendsMenuChangesWithPhotosFromGalleryAndCamera() throws IOException {
        // A file in external storage for the gallery picker to list.
        file(Environment.getExternalStorageDirectory(), "menu.png", "gallery image");
        // pos 2 selects the menu-changes kind, matching the menu's row index; the position extra
        // picks the company.
        Intent intent = new Intent().putExtra("pos", 2).putExtra("subject", "Menu Changes - Harbor Grill")
                .putExtra(AppConfig.selectedItemPosition, 1);
        EmailActivity email = Robolectric.buildActivity(EmailActivity.class, intent).setup().get();
        assertEquals("Menu Changes", email.getTitle().toString());
        email.findViewById(R.id.send).performClick();
        // Sending with an empty message shows a field error.
        assertEquals("Please enter your Message", error(email, R.id.email_field_wrapper));

        // the gallery: the picker returns the ticked image
        email.findViewById(R.id.file_area).performClick();
        Intent gallery = nextStarted(email);
        assertEquals(AlbumSelectActivity.class.getName(), gallery.getComponent().getClassName());
        AlbumSelectActivity album = Robolectric.buildActivity(AlbumSelectActivity.class, gallery).setup().get();
        // In the picker's layout the first child is the image list and the second the confirm
        // button.
        ViewGroup picker = (ViewGroup) ((ViewGroup) album.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf((ListView) picker.getChildAt(0)).performItemClick(0);
        picker.getChildAt(1).performClick();
        // The picker's result is handed back to the email screen as if the picker had closed.
        shadowOf(email).receiveResult(gallery, Activity.RESULT_OK, shadowOf(album).getResultIntent());
        assertEquals("menu.png|", attachments(email));

        // the camera, after its permission: the photo is written where the app asked
        email.findViewById(R.id.picture_area).performClick();
        // The camera needs its permission first, under request code 1.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted(email).getAction());
        grant(email, 1, Manifest.permission.CAMERA);
        Intent camera = nextStarted(email);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // No camera runs, so the test writes the photo itself at the output URI the app put in the
        // intent.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        file(photo.getParentFile(), photo.getName(), "camera photo");
        // No data intent: the screen reads the photo from the path it chose.
        shadowOf(email).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("menu.png|" + photo.getName() + "|", attachments(email));

        // the cross removes one
        ListView list = (ListView) email.findViewById(R.id.attachments);
        // The cross on row 0 drops the gallery file, leaving the photo.
        list.getAdapter().getView(0, null, list).findViewById(R.id.attachment_cross).performClick();
        assertEquals(photo.getName() + "|", attachments(email));

        // a failed send keeps the screen for another try; a sent message closes it
        type(email, R.id.email_field_wrapper, "New dessert: apple pie $6");
        // The test expects this reply to fail the send with a retry toast.
        replies.put("/email", "!");
        email.findViewById(R.id.send).performClick();
        waitFor(() -> "Request failed. Please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(email.isFinishing());
        replies.put("/email", "{\"status\":true,\"message\":\"sent\"}");
        // Cleared so request() finds the second send, not the failed one.
        requests.clear();
        email.findViewById(R.id.send).performClick();
        waitFor(email::isFinishing);
        assertEquals("Request submitted...", ShadowToast.getTextOfLatestToast());
        Map<String, String> fields = multipart(request("/email"));
        assertEquals("New dessert: apple pie $6", fields.get("body"));
        assertEquals("Menu Changes - Harbor Grill", fields.get("subject"));
        assertEquals("menu_changes", fields.get("email_type"));
        assertEquals("s2", fields.get("restaurant_id"));
        assertEquals("owner@diner.com", fields.get("sender"));
        // Attachments are numbered from file0; each is checked as its file name and content joined
        // by a colon.
        assertEquals(photo.getName() + ":camera photo", fields.get("file0"));
    }
}

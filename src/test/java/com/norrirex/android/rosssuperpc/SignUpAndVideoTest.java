/*
 * Drives the sign-up and video-streaming screens under Robolectric, with server replies and
 * recorded requests handled by the AppTest base. The sign-up test reaches SignUpActivity through
 * the login screen's button. It checks that an empty email and then an empty restaurant row each
 * block submission with no request sent, then checks the fields of the multipart /email request
 * and the closing toast. The video test passes two company records to companies(), opens the
 * screen for position 1 and toggles the stream button. It reads the activity's private camera and
 * recorder fields by reflection to check recording and release, then waits for the POST to
 * /stream/s2.
 */
package com.norrirex.android.rosssuperpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.norrirex.android.rosssuperpc.Activities.LoginActivity;
import com.norrirex.android.rosssuperpc.Activities.SignUpActivity;
import com.norrirex.android.rosssuperpc.Activities.VideoStreamingActivity;
import com.norrirex.android.rosssuperpc.Models.AppConfig;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

public class SignUpAndVideoTest extends AppTest {

    @Test
    public void signsUpWithTwoRestaurants() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.signup_btn).performClick();
        Intent intent = nextStarted(login);
        assertEquals(SignUpActivity.class.getName(), intent.getComponent().getClassName());
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
        signUp.findViewById(R.id.signup_submit_btn).performClick();
        // With nothing typed, the email check is the one that fails, so the error shows on the
        // email wrapper.
        assertEquals("Please enter your email", error(signUp, R.id.signup_email_wrapper));

        type(signUp, R.id.signup_email_wrapper, "owner@diner.com");
        ListView rows = (ListView) signUp.findViewById(R.id.signup_restaurant_list);
        // The list starts with one row, so child 0 is that row and its restaurant wrapper gets the
        // first name.
        type(rows.getChildAt(0), "Main St Diner");
        signUp.findViewById(R.id.signup_add_restaurant_btn).performClick();
        waitFor(() -> true);
        assertEquals(2, rows.getChildCount());
        assertEquals("Main St Diner", nameField(rows.getChildAt(0)).getEditText().getText().toString());
        signUp.findViewById(R.id.signup_submit_btn).performClick();
        waitFor(() -> true);
        // The added row is still empty, so submitting fails on its name field and no request has
        // been recorded yet.
        assertEquals("Please enter restaurant Name", nameField(rows.getChildAt(1)).getError().toString());
        assertTrue(requests.isEmpty());

        // A reply for /email is only set now, and its message is the text the toast is expected to
        // show once submission succeeds.
        replies.put("/email", "{\"status\":true,\"message\":\"Thanks for signing up\"}");
        type(rows.getChildAt(1), "Harbor Grill");
        signUp.findViewById(R.id.signup_submit_btn).performClick();
        // Both rows now have names, so submitting goes through; the activity finishing marks that
        // the reply was handled.
        waitFor(signUp::isFinishing);
        assertEquals("Thanks for signing up", ShadowToast.getTextOfLatestToast());
        Map<String, String> fields = multipart(request("/email"));
        assertEquals("sign_up", fields.get("email_type"));
        assertEquals("owner@diner.com", fields.get("sender"));
        // The restaurant names arrive in list order, joined by newlines, in the body field.
        assertEquals("Main St Diner\nHarbor Grill", fields.get("body"));
    }

    private static TextInputLayout nameField(View row) {
        return (TextInputLayout) row.findViewById(R.id.signup_add_restaurant_wrapper);
    }

    private static void type(View row, String text) {
        nameField(row).getEditText().setText(text);
    }

    /**
     * Looks up the field on the activity's own class only, because getDeclaredField does not
     * search superclasses, so the name must be declared there; setAccessible opens private fields.
     */
    private static Object field(Object activity, String name) throws ReflectiveOperationException {
        Field field = activity.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    @Test
    public void streamsTheCameraToTheCompanysStreamingIdUntilStopped() throws Exception {
        companies("Main St Diner|(555) 555-0101|s1|connected", "Harbor Grill|(555) 555-0102|s2|connected");
        // Position 1 picks the second record, so the title and the stream path come from Harbor
        // Grill with streaming id s2.
        Intent intent = new Intent().putExtra(AppConfig.selectedItemPosition, 1);
        VideoStreamingActivity video = Robolectric.buildActivity(VideoStreamingActivity.class, intent).setup().get();
        assertEquals("Harbor Grill", video.getTitle().toString());
        Button button = (Button) video.findViewById(R.id.video_stream_btn);
        button.performClick();
        assertEquals("Stop", button.getText().toString());
        // The fields are read after the first click, so they hold what starting the stream left in
        // them.
        Camera camera = (Camera) field(video, "camera");
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field(video, "recorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.OutputFormat.MPEG_2_TS, recorder.getOutputFormat());
        assertTrue(shadowOf(camera).isPreviewing());

        button.performClick();
        assertEquals("Start", button.getText().toString());
        // Stopping flips the label back and releases the camera; the test then waits for the
        // stream POST and expects the activity to stay open.
        assertTrue(shadowOf(camera).isReleased());
        Req stream = waitForRequest("/stream/s2");
        assertEquals("POST", stream.method);
        assertFalse(video.isFinishing());
    }
}

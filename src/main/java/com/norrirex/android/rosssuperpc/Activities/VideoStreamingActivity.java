/*
 * One button toggles between idle and streaming, and the recorder field tells which: null means
 * idle. startStreaming opens the camera, points a MediaRecorder at the write end of a pipe and
 * starts an Upload thread on the read end. stopStreaming releases whatever exists and is also
 * called on pause. Closing the write end is the only signal that tells the upload thread to
 * finish.
 */
package com.norrirex.android.rosssuperpc.Activities;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.norrirex.android.rosssuperpc.Helpers.Helpers;
import com.norrirex.android.rosssuperpc.Models.AppConfig;
import com.norrirex.android.rosssuperpc.Models.Item;
import com.norrirex.android.rosssuperpc.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Streams the camera and microphone of this device to the backend for the selected company: the
 * recorder writes MPEG-2 TS into a pipe, and a thread posts the pipe's contents, chunked, to
 * AppConfig.streaming_url followed by the company's streaming id.
 */
public class VideoStreamingActivity extends AppCompatActivity {
    private SurfaceView preview;
    private Button streamBtn;
    private String streamingID;

    private Camera camera;
    private MediaRecorder recorder;
    private ParcelFileDescriptor writeSide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_streaming);
        // Position 0 is used when the intent carries none; Helpers.companiesList must already hold
        // an entry at that position.
        Item company = Helpers.companiesList.get(getIntent().getIntExtra(AppConfig.selectedItemPosition, 0));
        setTitle(company.getName());
        streamingID = company.getStreamingID();

        preview = (SurfaceView) findViewById(R.id.video_preview);
        streamBtn = (Button) findViewById(R.id.video_stream_btn);
        streamBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recorder == null)
                    startStreaming();
                else
                    stopStreaming();
            }
        });
    }

    private void startStreaming() {
        try {
            // Camera.open throws RuntimeException when the camera is in use. It returns null when
            // there is no back-facing camera, and the next line then throws, so both cases end in
            // the catch.
            camera = Camera.open();
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
            // MediaRecorder.setCamera needs the camera unlocked; stopStreaming locks it again
            // before releasing it.
            camera.unlock();

            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            writeSide = pipe[1];
            recorder = new MediaRecorder();
            // The setters follow the order MediaRecorder requires: sources, output format,
            // encoders, output file, then prepare.
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_2_TS);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setPreviewDisplay(preview.getHolder().getSurface());
            recorder.setOutputFile(writeSide.getFileDescriptor());
            recorder.prepare();
            // The reader starts before recording so the pipe's limited buffer is drained from the
            // first bytes; otherwise the recorder's writes could block once the buffer fills.
            new Thread(new Upload(pipe[0])).start();
            recorder.start();
            streamBtn.setText("Stop");
        } catch (IOException | RuntimeException e) {
            Toast.makeText(this, "Could not start streaming: " + e.getMessage(), Toast.LENGTH_LONG).show();
            // stopStreaming copes with a half-done start: each resource is released only if it was
            // created.
            stopStreaming();
        }
    }

    /**
     * Stops the recorder, closes the pipe, which ends the upload, and releases the camera.
     */
    private void stopStreaming() {
        if (recorder != null) {
            try {
                // stop throws RuntimeException if the recorder never started or got no data; the
                // recorder is released either way.
                recorder.stop();
            } catch (RuntimeException e) {
                Log.e("VideoStreaming", "stop: " + e.getMessage());
            }
            recorder.release();
            recorder = null;
        }
        if (writeSide != null) {
            try {
                // Closing the write end makes the upload thread's read report end of stream, which
                // ends its copy loop and completes the chunked request.
                writeSide.close();
            } catch (IOException e) {
                Log.e("VideoStreaming", "close: " + e.getMessage());
            }
            writeSide = null;
        }
        if (camera != null) {
            camera.lock();
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        streamBtn.setText("Start");
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopStreaming();
    }

    /**
     * One instance per start, run on its own thread; it reads streamingID from the activity.
     */
    private class Upload implements Runnable {
        private final ParcelFileDescriptor readSide;

        Upload(ParcelFileDescriptor readSide) {
            this.readSide = readSide;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            // try-with-resources closes the read end on every path, including when the connection
            // cannot be opened.
            try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(readSide)) {
                connection = (HttpURLConnection) new URL(AppConfig.streaming_url + streamingID).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Chunked mode sends the body as it is written, in 8192-byte chunks, instead of
                // buffering the recording, whose length is unknown, in memory first.
                connection.setChunkedStreamingMode(8192);
                connection.setRequestProperty("Content-Type", "video/mp2t");
                OutputStream out = connection.getOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
                out.close();
                // Closing the output ends the chunked body; getResponseCode then waits for the
                // server's reply.
                Log.e("VideoStreaming", "upload ended: " + connection.getResponseCode());
            } catch (IOException e) {
                Log.e("VideoStreaming", "upload: " + e.getMessage());
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }
    }
}

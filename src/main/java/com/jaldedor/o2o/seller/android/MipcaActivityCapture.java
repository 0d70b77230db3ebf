/*
 * Runs a camera preview on a surface and tries to read a QR code from each preview frame. The
 * camera and the surface can arrive in either order. onResume opens the camera and surfaceCreated
 * stores the holder, and whichever of the two comes second calls startPreview, so the preview
 * starts only once both exist. onPause stops frame delivery and releases the camera, and
 * surfaceDestroyed drops the holder.
 */
package com.jaldedor.o2o.seller.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Scans a QR code with the back camera. A frame holding one ends the activity with RESULT_OK and
 * the code's text in the extra "result"; the back button ends it with RESULT_CANCELED.
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Set in onResume and nulled in onPause; surfaceCreated reads it to learn whether the camera
     * is open yet.
     */
    private Camera camera;
    /**
     * Non-null only between surfaceCreated and surfaceDestroyed; onResume checks it so the preview
     * restarts when the surface outlived a pause.
     */
    private SurfaceHolder surfaceHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zxing_capture);
        ((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        camera.setPreviewCallback(this);
        if (surfaceHolder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        // The callback is cleared before release so onPreviewFrame is no longer fed from this
        // camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        super.onPause();
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            // If the surface can't be attached, no preview starts and no frames arrive until the
            // next onResume or surfaceCreated.
            return;
        }
        camera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Covers the whole frame at the camera's preview size; only the leading width*height
        // luminance bytes are read, e.g. 640*480 = 307200 of a 460800-byte NV21 frame.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            // decode throws ReaderException whenever no code can be read, so the lines below run
            // only for a successful read.
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            setResult(RESULT_OK, new Intent().putExtra("result", text));
            finish();
        } catch (ReaderException e) {
            // no QR code in this frame: scanning goes on
        }
    }
}

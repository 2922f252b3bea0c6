/*
 * A camera preview that also scans for codes. resume() opens a CameraInstance, and the preview
 * starts once both the camera and the SurfaceView's surface exist. A previewSizeReady message then
 * starts a loop in which one frame at a time goes to decodeFrame on the camera thread, is cropped
 * to the scan square and decoded, and the result is posted back to the main thread before the next
 * frame is requested. pause() closes the camera, which ends the loop at its next step.
 * setDecoderFactory must be called before the first frame.
 */
package com.valmeno.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.valmeno.scanner.camera.CameraInstance;
import com.valmeno.scanner.camera.CameraPreview;

/**
 * The camera preview with the scan frame drawn over it. While resumed it reads one preview frame
 * after another and reports each code found in the frame to the callback.
 */
public class BarcodeView extends FrameLayout implements SurfaceHolder.Callback, Handler.Callback {
    private final SurfaceView surfaceView;
    /**
     * Runs on the main looper: CameraInstance posts its messages here into handleMessage, and
     * decodeFrame posts its results back through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    private final Paint framePaint = new Paint();
    private CameraInstance cameraInstance;
    /**
     * Both flags gate startPreviewIfReady: the preview starts only with an open camera and a sized
     * surface, and only once per resume.
     */
    private boolean surfaceReady;
    private boolean previewStarted;
    /**
     * Size of the scan rectangle in view pixels; null draws no rectangle and reads the full
     * centered square of each frame.
     */
    private FrameSize framingRectSize;
    private DecoderFactory decoderFactory;
    private BarcodeCallback callback;

    public BarcodeView(Context context) {
        super(context);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        // A 2 dp stroke converted to pixels.
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setFramingRectSize(FrameSize size) {
        framingRectSize = size;
        // Invalidate so dispatchDraw redraws the rectangle at its new size.
        invalidate();
    }

    public void setDecoderFactory(DecoderFactory decoderFactory) {
        this.decoderFactory = decoderFactory;
    }

    public void decodeContinuous(BarcodeCallback callback) {
        this.callback = callback;
    }

    /**
     * Opens the camera; the preview starts once the surface is there.
     */
    public void resume() {
        ThreadAssert.validateMainThread();
        // A second resume while the camera is open does nothing.
        if (cameraInstance != null) {
            return;
        }
        cameraInstance = new CameraInstance(getContext());
        cameraInstance.setCallbackHandler(handler);
        cameraInstance.setPreview(new CameraPreview(surfaceView.getHolder()));
        cameraInstance.open();
        cameraInstance.configureCamera();
        // Starts the preview now if the surface is already there; otherwise surfaceChanged starts
        // it later.
        startPreviewIfReady();
    }

    public void pause() {
        ThreadAssert.validateMainThread();
        if (cameraInstance != null) {
            cameraInstance.close();
            cameraInstance = null;
        }
        // Cleared so the next resume can start the preview again.
        previewStarted = false;
    }

    public void setTorch(boolean on) {
        if (cameraInstance != null) {
            cameraInstance.setTorch(on);
        }
    }

    private void startPreviewIfReady() {
        if (cameraInstance != null && surfaceReady && !previewStarted) {
            previewStarted = true;
            cameraInstance.startPreview();
        }
    }

    private void requestFrame() {
        if (cameraInstance != null) {
            // Asks for a single frame; the loop goes on only because decodeFrame requests the next
            // one.
            cameraInstance.requestPreview(this::decodeFrame);
        }
    }

    /**
     * Runs on the camera thread: reads the frame's part under the scan frame, then asks for the
     * next frame from the main thread.
     */
    private void decodeFrame(byte[] data, FrameSize size) {
        Result result = decode(data, size);
        handler.post(() -> {
            // pause() may have run while the frame was being decoded; in that case nothing is
            // reported and the loop stops here.
            if (cameraInstance == null) {
                return;
            }
            if (result != null && callback != null) {
                callback.barcodeResult(new BarcodeResult(result));
            }
            // Requested only after the result is handled, so at most one frame is in flight.
            requestFrame();
        });
    }

    private Result decode(byte[] data, FrameSize size) {
        // Crop to a centered square scaled like the scan rectangle. Example: 1280x720 frame,
        // 1080x1920 view, 720 px scan width gives side min(720, 720*720/1080=480)=480, left
        // (1280-480)/2=400, top (720-480)/2=120. A scan width wider than the view's short edge is
        // capped at the whole side.
        int side = Math.min(size.width, size.height);
        int shortEdge = Math.min(getWidth(), getHeight());
        if (framingRectSize != null && shortEdge > 0) {
            side = Math.min(side, side * framingRectSize.width / shortEdge);
        }
        int left = (size.width - side) / 2;
        int top = (size.height - side) / 2;
        // An upright screen shows a frame that lies on its side turned a quarter; the part read is
        // turned the same way, so bar codes run across as on screen.
        boolean turn = getHeight() > getWidth() && size.width > size.height;
        byte[] part = new byte[side * side];
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Reads only the first width*height bytes, the luminance plane. When turned, pixel
                // (x, y) goes to row x, column side-1-y, a clockwise quarter turn.
                part[turn ? x * side + side - 1 - y : y * side + x] = data[(top + y) * size.width + left + x];
            }
        }
        // A fresh reader per frame, with hints from the factory.
        MultiFormatReader reader = decoderFactory.createDecoder();
        try {
            // The luminance source covers the whole square and is not mirrored.
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(part, side, side, 0, 0, side, side, false))));
        } catch (ReaderException e) {
            // No code in this frame; null lets the loop go on to the next one.
            return null;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (cameraInstance == null) {
            // Messages that arrive after pause() are marked handled and ignored.
            return true;
        }
        if (msg.what == ScannerIds.previewSizeReady) {
            // The first frame request, which starts the decode loop.
            requestFrame();
        } else if (msg.what == ScannerIds.cameraError) {
            // The camera stops; a later resume() tries again (e.g. once the permission is granted).
            pause();
        }
        // Other codes, such as cameraClosed, are also marked handled without any action.
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (framingRectSize != null) {
            // The rectangle is centered in the view and drawn after the children, so it lies over
            // the preview.
            int left = (getWidth() - framingRectSize.width) / 2;
            int top = (getHeight() - framingRectSize.height) / 2;
            canvas.drawRect(left, top, left + framingRectSize.width, top + framingRectSize.height, framePaint);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The surface now has a size; start the preview if the camera is already open.
        surfaceReady = true;
        startPreviewIfReady();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }
}

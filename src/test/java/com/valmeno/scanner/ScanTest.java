/*
 * Drives the QR scanner through the real app under Robolectric. It opens the scanner from the
 * browser menu, feeds camera preview frames or picked gallery images, and checks what the browser
 * loads afterward. Helpers encode text to a QR matrix and render it as an NV21 frame or a PNG
 * file. Reflection is used to reach the scanner's Camera so its shadow can be checked.
 */
package com.valmeno.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.Settings;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import mark.via.AppDriver;
import mark.via.Shell;
import mark.via.browser.BrowserFragment;
import mark.via.gip.R;
import mark.via.viewmodel.AppHolder;

/**
 * The camera is Robolectric's ShadowCamera (it opens, previews and hands the test's frames to the
 * preview callback); the preview surface is ShadowSurfaceView's holder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {

    @Before
    public void backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        AppDriver.installWebView();
    }

    /**
     * The camera permission is granted only when asked for, so the refusal test starts without it.
     */
    private static Shell openScanner(boolean cameraAllowed) {
        if (cameraAllowed) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        Shell shell = AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))).get();
        shell.findViewById(R.id.browser_menu).performClick();
        AppDriver.idle();
        row(shell, 8).performClick(); // 9: second page
        row(shell, 9).performClick(); // 20: scan
        AppDriver.idle();
        return shell;
    }

    private static View row(Shell shell, int position) {
        // Measures and lays out the menu list on every call so the view holder for a position
        // exists. If the position is not laid out, findViewHolderForAdapterPosition returns null
        // and this throws.
        RecyclerView list = shell.findViewById(R.id.de);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static BitMatrix qr(String text) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
    }

    /** A 640x480 NV21 preview frame, white, with the code in its middle. */
    private static byte[] frame(BitMatrix code) {
        // NV21 is a full-size Y plane followed by interleaved chroma at half that size: 307200
        // plus 153600 bytes. Y is set to 0xFF (white) and chroma to 128 (no colour). The 240 px
        // code sits at (200, 120), which centres it: (640-240)/2 and (480-240)/2.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[(120 + y) * 640 + 200 + x] = 0;
                }
            }
        }
        return frame;
    }

    /**
     * Writes the code as an opaque black-and-white PNG to one fixed cache file, which each call
     * overwrites.
     */
    private static Uri image(BitMatrix code) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(code.getWidth(), code.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                bitmap.setPixel(x, y, code.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "code.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Picks the image in the system picker the gallery button opens. */
    private static void pickImage(Shell shell, Uri uri) {
        // Asserts that the gallery button asked for ACTION_PICK, then answers it as if the user
        // chose uri.
        shell.findViewById(ScannerIds.galleryButton).performClick();
        Intent pick = shadowOf(shell).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(shell).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        AppDriver.idle();
    }

    private static String lastLoaded(BrowserFragment browser) {
        // The inner getCurrentTab gives the WebView, whose shadow records the last URL passed to
        // loadUrl.
        return shadowOf(browser.getCurrentTab().getCurrentTab()).getLastLoadedUrl();
    }

    /** Menu → scanner; a camera frame's QR code is loaded as a URL, the torch follows its button, a gallery image's text is searched. */
    @Test
    public void scannedCodesComeBackToTheBrowser() throws Exception {
        Shell shell = openScanner(true);
        BrowserFragment browser = AppDriver.browser(shell);
        // While the scanner is showing, the browser fragment is hidden.
        assertTrue(browser.isHidden());
        DecoratedBarcodeView decorated = shell.findViewById(ScannerIds.barcodeView);
        BarcodeView barcodeView = decorated.getBarcodeView();
        // The surface appears; the camera opened on resume then starts its preview.
        ShadowSurfaceView surface = shadowOf((SurfaceView) barcodeView.getChildAt(0));
        // Reporting a 320x470 surface is what lets the camera, already opened on resume, start
        // previewing.
        surface.getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 320, 470);
        AppDriver.idle();
        // The Camera is reached through the private fields cameraInstance and driver, so those
        // names must match the scanner's code.
        Object driver = ReflectionHelpers.getField(ReflectionHelpers.getField(barcodeView, "cameraInstance"), "driver");
        Camera camera = ReflectionHelpers.getField(driver, "camera");
        ShadowCamera device = shadowOf(camera);
        assertTrue(device.isPreviewing());

        View torch = shell.findViewById(ScannerIds.torchButton);
        // Each torch click flips both the button's selected state and the camera's flash mode.
        torch.performClick();
        AppDriver.idle();
        assertTrue(torch.isSelected());
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());
        torch.performClick();
        AppDriver.idle();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        // A decoded URL is loaded in the browser. The scanner fragment is then removed, the
        // browser shown again, and the camera released.
        device.invokePreviewCallback(frame(qr("https://example.com/scanned")));
        AppDriver.idle();
        assertEquals("https://example.com/scanned", lastLoaded(browser));
        assertFalse(browser.isHidden());
        assertNull(shell.getSupportFragmentManager().findFragmentByTag("ScanFragment"));
        assertTrue(device.isReleased());

        shell.findViewById(R.id.browser_menu).performClick();
        AppDriver.idle();
        row(shell, 8).performClick();
        row(shell, 9).performClick();
        AppDriver.idle();
        // "scan me" is not a URL, so it is searched. The loaded URL must start with the search
        // template's text before %s and contain the query.
        pickImage(shell, image(qr("scan me")));
        String search = lastLoaded(browser);
        assertTrue(search, search.startsWith(AppHolder.getConfig().getSearchUrl().split("%s")[0]) && search.contains("scan"));
        assertNull(shell.getSupportFragmentManager().findFragmentByTag("ScanFragment"));
    }

    /** Without the camera permission the camera stays closed, the scanner asks for it and explains a refusal; an image without a code is refused and the scanner stays. */
    @Test
    public void refusalsKeepTheScannerOpen() throws Exception {
        // Without the permission no camera instance is made, and a CAMERA request is made instead.
        Shell shell = openScanner(false);
        DecoratedBarcodeView decorated = shell.findViewById(ScannerIds.barcodeView);
        assertNull(ReflectionHelpers.getField(decorated.getBarcodeView(), "cameraInstance"));
        assertEquals(Manifest.permission.CAMERA, shadowOf(shell).getLastRequestedPermission().requestedPermissions[0]);
        int request = shadowOf(shell).getLastRequestedPermission().requestCode;
        shell.onRequestPermissionsResult(request, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        AppDriver.idle();
        ViewGroup content = shell.findViewById(android.R.id.content);
        // After a refusal, the last child of the content view is a tip. Its text is R.string.c_,
        // and its second child opens the app's details settings.
        ViewGroup tip = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertEquals(shell.getString(R.string.c_), ((TextView) tip.getChildAt(0)).getText().toString());
        tip.getChildAt(1).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(shell).getNextStartedActivity().getAction());

        // A plain white image holds no code, so decoding fails with a toast and the scanner
        // fragment stays.
        Bitmap blank = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xFFFFFFFF);
        File file = new File(shell.getCacheDir(), "blank.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            blank.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pickImage(shell, Uri.fromFile(file));
        assertEquals(shell.getString(R.string.scan_decode_failed), ShadowToast.getTextOfLatestToast());
        assertNotNull(shell.getSupportFragmentManager().findFragmentByTag("ScanFragment"));
    }
}

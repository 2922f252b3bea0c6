/*
 * Shows a DecoratedBarcodeView that decodes QR_CODE and CODE_39 continuously from the camera, plus
 * a gallery button that decodes a QR code from a picked image off the main thread. Both paths end
 * in finishWithResult, which publishes the text as fragment result "qrcode" and goes back. The
 * camera is resumed only while CAMERA permission is held, checked at view creation and in
 * onResume, or after a grant arrives through the permission launcher. updateFramingRect sizes a
 * square scan frame from the screen's shorter edge and places the torch and gallery buttons around
 * it.
 */
package com.valmeno.scanner.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valmeno.scanner.BarcodeCallback;
import com.valmeno.scanner.BarcodeResult;
import com.valmeno.scanner.DecoderFactory;
import com.valmeno.scanner.DecoratedBarcodeView;
import com.valmeno.scanner.FrameSize;
import com.valmeno.scanner.ScannerColors;
import com.valmeno.scanner.ScannerIds;
import com.valmeno.scanner.ScannerLayouts;
import com.valmeno.scanner.ScannerStrings;
import com.valmeno.support.widget.TitleBar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import app.picker.PickImageContract;
import app.resources.Dimens;
import mark.via.util.PermissionHelper;
import mark.via.util.TitleBarHelper;
import app.resources.ToastUtils;
import timber.log.Timber;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class ScanFragment extends Fragment {

  /**
   * Local view of the torch, flipped on each torch click.
   */
  private boolean torchOn = false;
  /**
   * Zero means not yet computed; since the ratio is always 0.75 or 0.6, the first call always lays
   * out.
   */
  private double framingRatio = 0;
  /**
   * Last delivered text, used to ignore the same code seen again in later frames.
   */
  private String resultText;

  private ImageView torchButton;
  private ImageView galleryButton;
  private DecoratedBarcodeView barcodeView;

  private void finishWithResult() {
    // Null or empty text does nothing, so the fragment stays open.
    if (resultText != null && !resultText.isEmpty()) {
      barcodeView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP,
          HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
      Bundle result = new Bundle();
      result.putString("qrcode", resultText);
      // The result is published before leaving so the parent can read it.
      getParentFragmentManager().setFragmentResult("qrcode", result);
      requireActivity().onBackPressed();
    }
  }

  private final BarcodeCallback barcodeCallback = new BarcodeCallback() {
    @Override
    public void barcodeResult(BarcodeResult result) {
      // Continuous decoding reports the same code frame after frame; only a new text is handled.
      if (result.getText() != null && !result.getText().equals(resultText)) {
        resultText = result.getText();
        barcodeView.setStatusText(result.getText());
        finishWithResult();
      }
    }
  };

  private void updateFramingRect() {
    final int width = Dimens.getScreenWidth(requireContext());
    final int height = Dimens.getScreenHeight(requireContext());
    final boolean portraitMode = height > width;
    // Example: portrait 1080x2340 px gives ratio 0.75 and shortEdge 810; if 320 dp is 960 px,
    // framingEdge stays 810.
    final double ratio = portraitMode ? 0.75 : 0.6;
    // Only recompute when the orientation-dependent ratio changes
    if (framingRatio == ratio) {
      return;
    }
    framingRatio = ratio;
    final int shortEdge = (int) (Math.min(height, width) * ratio);
    final int framingEdge = Math.min(shortEdge, Dimens.dpToPx(requireContext(), 320.0F));
    barcodeView.getBarcodeView().setFramingRectSize(new FrameSize(framingEdge, framingEdge));

    final int buttonSize = Dimens.dpToPx(requireContext(), 60.0F);
    final int buttonBottom = Dimens.dpToPx(requireContext(), portraitMode ? 32.0F : 8.0F);
    final int halfFrame = framingEdge / 2;
    // With framingEdge 810 and 60 dp buttons at 180 px, both margins are 405 - 90 = 315.
    final int torchMargin = halfFrame - buttonSize / 2;
    final int galleryMargin = halfFrame - buttonSize / 2;

    ViewGroup.MarginLayoutParams torchParams = (ViewGroup.MarginLayoutParams) torchButton.getLayoutParams();
    torchParams.setMargins(0, 0, torchMargin, buttonBottom);

    ViewGroup.MarginLayoutParams galleryParams = (ViewGroup.MarginLayoutParams) galleryButton.getLayoutParams();
    galleryParams.setMargins(galleryMargin, 0, 0, buttonBottom);
  }

  /**
   * Launchers are registered as field initializers, since AndroidX requires registration before
   * the fragment is created.
   */
  private final ActivityResultLauncher<Void> galleryLauncher =
      registerForActivityResult(new PickImageContract(), this::onGalleryUriPicked);

  private final ActivityResultLauncher<String> permissionLauncher =
      registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);

  // Returns the decoded QR text, or an empty string when nothing could be read
  private String decodeQrFromUri(Uri uri) throws IOException {
    Bitmap bitmap;
    // The stream is closed before decoding; only the Bitmap is needed afterwards.
    try (InputStream in = requireContext().getContentResolver().openInputStream(uri)) {
      bitmap = BitmapFactory.decodeStream(in);
    }
    if (bitmap == null) {
      return "";
    }
    // One ARGB int per pixel, width times height, as RGBLuminanceSource expects.
    int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(),
        bitmap.getHeight(), pixels);
    HybridBinarizer binarizer = new HybridBinarizer(source);
    BinaryBitmap binaryBitmap = new BinaryBitmap(binarizer);
    Result rawResult = null;
    try {
      rawResult = new QRCodeReader().decode(binaryBitmap);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return rawResult != null ? rawResult.getText() : "";
  }

  private void handleDecodedText(String text) {
    // The empty string from decodeQrFromUri is the failure signal.
    if (text.isEmpty()) {
      ToastUtils.show(requireContext(), ScannerStrings.ERROR_DECODE_FAILED);
    } else {
      resultText = text;
      finishWithResult();
    }
  }

  private void onGalleryUriPicked(Uri uri) {
    // A null Uri means no image came back, so nothing is decoded.
    if (uri == null) {
      return;
    }
    // Decoding runs on the io scheduler and the result returns on the main thread; AutoDispose
    // ends the subscription with the lifecycle so no toast or result arrives after it.
    Maybe.fromCallable(() -> decodeQrFromUri(uri))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
        .subscribe(this::handleDecodedText, Timber::e);
  }

  private void onPermissionResult(Boolean granted) {
    if (!granted) {
      PermissionHelper.showDeniedTip(requireContext());
    } else if (barcodeView != null) {
      barcodeView.resume();
    }
  }

  private void onTorchClick(View view) {
    toggleTorch();
  }

  private void onGalleryClick(View view) {
    galleryLauncher.launch(null);
  }

  private boolean onKeyEvent(View view, int keyCode, KeyEvent event) {
    // Only key-down events are forwarded; other actions return false and are left unhandled.
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      return barcodeView.onKeyDown(keyCode, event);
    }
    return false;
  }

  private void toggleTorch() {
    torchOn = !torchOn;
    if (torchOn) {
      barcodeView.setTorchOn();
    } else {
      barcodeView.setTorchOff();
    }
    // Selected state and tint both follow torchOn.
    torchButton.setSelected(torchOn);
    Dimens.tint(ContextCompat.getColor(requireContext(), torchOn
        ? ScannerColors.torchOn : android.R.color.white), torchButton);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(ScannerLayouts.fragmentScan, container, false);
    return Dimens.applyContentPadding(this, view, true);
  }

  @Override
  public void onPause() {
    super.onPause();
    barcodeView.pause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Without the permission the camera stays paused; onPermissionResult resumes it on a grant.
    if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      barcodeView.resume();
    }
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    TitleBar titleBar = view.findViewById(ScannerIds.titleBar);
    TitleBarHelper.setTitle(titleBar, ScannerStrings.SCAN_TITLE);
    // Zero is a fully transparent color, letting the camera show behind the title bar.
    titleBar.setBackgroundColor(0);
    titleBar.setContentColor(Color.WHITE);

    barcodeView = view.findViewById(ScannerIds.barcodeView);
    // Live scanning accepts QR_CODE and CODE_39.
    List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39);
    barcodeView.getBarcodeView().setDecoderFactory(new DecoderFactory(formats));
    barcodeView.decodeContinuous(barcodeCallback);

    torchButton = view.findViewById(ScannerIds.torchButton);
    torchButton.setOnClickListener(this::onTorchClick);

    galleryButton = view.findViewById(ScannerIds.galleryButton);
    galleryButton.setOnClickListener(this::onGalleryClick);
    Dimens.tint(Color.WHITE, galleryButton);

    updateFramingRect();

    // Focus is requested so the key listener below receives key events.
    view.requestFocus();
    view.setOnKeyListener(this::onKeyEvent);

    int permission = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA);
    if (permission == PackageManager.PERMISSION_GRANTED) {
      barcodeView.resume();
    } else {
      // Paused before asking so the camera stays off until onPermissionResult reports a grant.
      barcodeView.pause();
      permissionLauncher.launch(Manifest.permission.CAMERA);
    }
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Recomputes after rotation; the ratio check skips it when the orientation did not change.
    updateFramingRect();
  }
}

/*
 * Wraps a CameraDriver and hands the open, configure, start-preview, preview-frame, torch and
 * close steps to the shared Dispatcher as Runnables instead of calling the driver directly. The
 * public methods change the opened and stopped flags at call time, while the queued tasks reach
 * the driver later. Those tasks report back through callbackHandler: failures as cameraError, the
 * preview size as previewSizeReady and the end of closing as cameraClosed. Callers open first:
 * configureCamera and startPreview throw while the instance is not open, and preview and torch
 * requests are dropped.
 */
package com.valmeno.scanner.camera;

import android.content.Context;
import android.os.Handler;

import com.valmeno.scanner.FrameSize;
import com.valmeno.scanner.ScannerIds;
import com.valmeno.scanner.ThreadAssert;

/**
 * Finds and sets up the camera. Provides methods for scheduling various camera tasks.
 * 相机的核心管理类
 * 用于查找和设置相机，以及启动预览等功能
 */
public class CameraInstance {
  // 当前设备上进行操作的相机驱动
  private CameraDriver driver;
  // 处理与Camera相关的请求时会用到它
  private Dispatcher dispatcher;
  /**
   * Built in the constructor with no Looper argument, so it is bound to the constructing thread's
   * looper; requestPreview posts through it.
   */
  private Handler mainHandler;
  // 通过 handler发送消息给调用线程
  private Handler callbackHandler;
  // 标记相机是否可用
  private boolean opened = false;
  // 标记相机是否已经关闭
  // true表示已关闭
  private boolean stopped = true;
  // 相机相关的设置
  private CameraSettings settings = new CameraSettings();
  // 相机预览持有者。用于配置相机
  private CameraPreview preview;

  // 开启相机的任务
  private Runnable openRunnable = new Runnable() {
    @Override
    public void run() {
      try {
        // Driver failures are not thrown out of the task but turned into a cameraError message,
        // and they are lost if no callback handler is set.
        driver.open();
      } catch (Exception e) {
        notifyError(e);
      }
    }
  };

  // 开始相机预览任务
  private Runnable startPreviewRunnable = new Runnable() {
    @Override
    public void run() {
      try {
        driver.startPreview();
        // The size message goes out only after startPreview returned without throwing, and only
        // when a callback handler exists.
        if (callbackHandler != null) {
          callbackHandler.obtainMessage(ScannerIds.previewSizeReady, getPreviewSize()).sendToTarget();
        }
      } catch (Exception e) {
        notifyError(e);
      }
    }
  };


  private FrameSize getPreviewSize() {
    return driver.getPreviewSize();
  }

  // 配置相机的任务：传入相机预览，再配置相机
  private Runnable configureRunnable = new Runnable() {
    @Override
    public void run() {
      try {
        // The preview is read when the task runs, not when configureCamera was called, and it must
        // reach the driver before configure.
        driver.setCameraPreview(preview);
        driver.configure();
      } catch (Exception e) {
        notifyError(e);
      }
    }
  };

  // 检查调用者是否已经开启相机
  private void checkOpen() {
    if (!opened) {
      throw new IllegalStateException("CameraInstance is not open");
    }
  }

  // 设置相机设置
  public void setSettings(CameraSettings settings) {
    // After open the call is ignored, so settings can only change while the camera is not open.
    if (!opened) {
      this.settings = settings;
      driver.setSettings(settings);
    }
  }

  // 设置相机状态事件的监听器
  public void setCameraListener(CameraListener cameraListener) {
    this.cameraListener = cameraListener;
    driver.setCameraListener(cameraListener);
  }

  // 添加一个获取预览帧的请求，并执行这个请求
  private void requestPreviewInternal(final PreviewCallback callback) {
    // This check runs on mainHandler's looper, so a close between requestPreview and this point
    // drops the request without telling the callback.
    if (!opened) {
      return;
    }

    dispatcher.enqueue(new PreviewRequestRunnable(callback));
  }

  // 执行获取预览相关的请求
  private void requestPreviewOnDriver(PreviewCallback callback) {
    driver.requestPreviewFrame(callback);
  }

  private CameraListener cameraListener;

  // 通过 Handler 将出错消息发送回调用线程
  private void notifyError(Exception error) {
    if (callbackHandler != null) {
      // 向调用线程发送一个相机出错的消息
      callbackHandler.obtainMessage(ScannerIds.cameraError, error).sendToTarget();
    }
  }

  private Runnable closeRunnable = new Runnable() {
    @Override
    public void run() {
      try {
        driver.stopPreview();
        driver.close();
      } catch (Exception e) {
        // A failed stop or close is not reported: the camera counts as closed either way.
      }
      // Set after the driver calls whether or not they threw.
      stopped = true;
      callbackHandler.sendEmptyMessage(ScannerIds.cameraClosed);
      dispatcher.callClose();
    }
  };

  private void setTorchOnDriver(boolean on) {
    driver.setTorch(on);
  }

  public CameraInstance(Context context) {
    ThreadAssert.validateMainThread();
    dispatcher = Dispatcher.getInstance();
    // The default settings reach the driver at once, so it has settings even if setSettings is
    // never called.
    driver = new CameraDriver(context);
    // 相机设置
    driver.setSettings(settings);
    // 可以绑定到主线程的handler
    mainHandler = new Handler();
  }

  /**
   * Open the camera.
   */
  public void open() {
    ThreadAssert.validateMainThread();

    // Flags flip before the open task runs, so configureCamera and startPreview pass checkOpen
    // right away, before the driver is actually open.
    opened = true;
    stopped = false;

    dispatcher.callOpen(openRunnable);
  }

  /**
   * Configure the camera. The camera must be open.
   */
  public void configureCamera() {
    ThreadAssert.validateMainThread();
    checkOpen();
    dispatcher.enqueue(configureRunnable);
  }

  /**
   * Start the camera preview. The camera must be open.
   */
  public void startPreview() {
    ThreadAssert.validateMainThread();
    checkOpen();
    dispatcher.enqueue(startPreviewRunnable);
  }

  // 异步添加一个获取预览帧的请求，并且之后会交给 CameraDriver 处理执行
  public void requestPreview(final PreviewCallback callback) {
    // Posting defers both the opened check and the enqueue to mainHandler's thread, so this method
    // itself has no thread check.
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        requestPreviewInternal(callback);
      }
    });
  }

  // 关闭相机
  public void close() {
    ThreadAssert.validateMainThread();
    // When open, stopped becomes true only once the queued close task finishes; otherwise it is
    // set at once.
    if (opened) {
      dispatcher.enqueue(closeRunnable);
    } else {
      stopped = true;
    }
    // Cleared immediately so later configure or preview-start calls throw and torch or frame
    // requests are ignored.
    opened = false;
  }

  /**
   * Carries the callback so the driver call happens when the dispatcher runs the task.
   */
  private class PreviewRequestRunnable implements Runnable {
    private PreviewCallback callback;

    PreviewRequestRunnable(PreviewCallback callback) {
      this.callback = callback;
    }

    @Override
    public void run() {
      requestPreviewOnDriver(callback);
    }
  }

  public void setCallbackHandler(Handler callbackHandler) {
    this.callbackHandler = callbackHandler;
  }

  public void setPreview(CameraPreview preview) {
    this.preview = preview;
  }

  public void setTorch(final boolean on) {
    ThreadAssert.validateMainThread();
    // Torch changes are ignored while not open.
    if (opened) {
      dispatcher.enqueue(new Runnable() {
        @Override
        public void run() {
          setTorchOnDriver(on);
        }
      });
    }
  }

  public CameraListener getCameraListener() {
    return cameraListener;
  }
}

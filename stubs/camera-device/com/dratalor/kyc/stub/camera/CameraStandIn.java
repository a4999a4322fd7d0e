/*
 * STAND-IN for the phone's camera device, for tests under Robolectric: CameraX itself runs unchanged
 * and this stands in at the camera2 boundary. It adds two cameras (back "0": sensor 90 degrees,
 * flash; front "1": sensor 270 degrees) and, while a capture session has a repeating request, a
 * frame source delivers the image a test shows to every YUV ImageReader that request targets (the
 * analysis stream), about 20 times a second: scaled to the reader's size, turned by the sensor
 * orientation (so after the app rotates by ImageInfo.rotationDegrees the analyzer sees it upright),
 * laid out as YUV_420_888 like phones (Y, then interleaved VU with pixelStride 2), followed by the
 * capture result (timestamp matching, pointing at its request). Still captures (a JPEG
 * ImageReader target) get the shown image as a JPEG, turned by the requested JPEG_ORIENTATION.
 * The shadows it needs (robolectric.properties `shadows=`, with graphicsMode=NATIVE):
 * StandInCaptureSession, StandInImageReader, StandInSurface, StandInTextureView, StandInYuvImage.
 *
 * Use: CameraStandIn.install() before the camera is bound; CameraStandIn.show(bitmap) for what the
 * camera sees (upright, as the user holds the phone); CameraStandIn.idleUntil(ms, condition) to let
 * the main looper run (CameraX and the analyzers post to it) until a condition holds;
 * CameraStandIn.reset() after the test (shuts CameraX down and stops the frames).
 */
package com.dratalor.kyc.stub.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.test.core.app.ApplicationProvider;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public final class CameraStandIn {
  private static final long FRAME_INTERVAL_MS = 50;
  private static final Size[] SIZES = {
    new Size(1920, 1080), new Size(1280, 720), new Size(640, 480), new Size(320, 240)
  };

  private static final Set<StandInCaptureSession> sessions = new CopyOnWriteArraySet<>();
  private static final AtomicInteger sequenceIds = new AtomicInteger();
  private static final AtomicLong frameNumbers = new AtomicLong();
  private static volatile Shown shown = new Shown(null);
  private static volatile Thread frameSource;

  private CameraStandIn() {}

  /** Adds the back and front cameras and starts the frame source. */
  public static void install() {
    Context context = ApplicationProvider.getApplicationContext();
    // On a phone ML Kit's own content provider does this at start; Robolectric runs no providers.
    // Needed before InputImage.fromBitmap (the analyzers' frames). Once per process.
    MlKitContext.initializeIfNeeded(context);
    ShadowCameraManager cameras = shadowOf(context.getSystemService(CameraManager.class));
    cameras.addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, 90, true));
    cameras.addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT, 270, false));
    Thread thread = new Thread(CameraStandIn::runFrames, "camera-stand-in-frames");
    thread.setDaemon(true);
    frameSource = thread;
    thread.start();
  }

  /** What the camera sees from now on, upright (as the user holds the phone). */
  public static void show(Bitmap image) {
    shown = new Shown(image);
  }

  /** The shown image and its YUV frames, made once per reader size and rotation. */
  private static final class Shown {
    final Bitmap image;
    final Map<String, byte[]> frames = new ConcurrentHashMap<>();

    Shown(Bitmap image) {
      this.image = image;
    }
  }

  /**
   * Runs the main looper (CameraX, ImageReader and ML Kit callbacks are posted there) until the
   * condition holds or the timeout passes; returns whether it holds.
   */
  public static boolean idleUntil(long timeoutMs, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + timeoutMs;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return true;
      }
      if (System.currentTimeMillis() > end) {
        return false;
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
  }

  /** After a test: shuts CameraX down (its process-wide provider) and stops the frames. */
  public static void reset() {
    Thread thread = frameSource;
    frameSource = null;
    if (thread != null) {
      thread.interrupt();
    }
    // A CameraX start still running (a test that ended as a step opened the camera) must end
    // while the cameras are there, or it retries into the next test and shuts its camera down.
    Future<ProcessCameraProvider> start =
        ProcessCameraProvider.getInstance(ApplicationProvider.getApplicationContext());
    idleUntil(10000, start::isDone);
    Future<Void> shutdown = ProcessCameraProvider.shutdown();
    idleUntil(5000, shutdown::isDone);
    sessions.clear();
    StandInSurface.closeSinks();
    shown = new Shown(null);
  }

  private static CameraCharacteristics characteristics(int facing, int orientation, boolean flash) {
    CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics s = Shadow.extract(c);
    StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
    for (Size size : SIZES) {
      // HAL formats, as the map stores them: YUV_420_888, BLOB (JPEG), IMPLEMENTATION_DEFINED.
      map.addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(0x21, size).addOutputSize(0x22, size);
    }
    s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
    s.set(CameraCharacteristics.LENS_FACING, facing);
    s.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
    s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
        CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
    s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
        new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
    s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
    s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 2));
    s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-4, 4));
    s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1920, 1080));
    s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
    s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
    s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 1);
    s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {
      CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
      CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO
    });
    s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] {
      CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON
    });
    s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES,
        new int[] {CameraMetadata.CONTROL_AWB_MODE_OFF, CameraMetadata.CONTROL_AWB_MODE_AUTO});
    return c;
  }

  static int nextSequenceId() {
    return sequenceIds.incrementAndGet();
  }

  static void sessionStarted(StandInCaptureSession session) {
    sessions.add(session);
  }

  static void sessionClosed(StandInCaptureSession session) {
    sessions.remove(session);
  }

  private static void runFrames() {
    while (frameSource == Thread.currentThread()) {
      for (StandInCaptureSession session : sessions) {
        StandInCaptureSession.Request r = session.repeating;
        try {
          if (r != null) {
            deliver(session, r.request, r.executor, r.callback, r.sequenceId, false);
          }
        } catch (RuntimeException e) { // e.g. a session CameraX is tearing down: next frame
          System.err.println("CameraStandIn: frame not delivered: " + e);
        }
      }
      try {
        Thread.sleep(FRAME_INTERVAL_MS);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  /**
   * One capture of the request: fills the ImageReaders it targets with the shown image, then
   * reports it started and completed (and, for a single/burst capture, its sequence completed).
   */
  static void deliver(StandInCaptureSession session, CaptureRequest request, Executor executor,
      CameraCaptureSession.CaptureCallback callback, int sequenceId, boolean endsSequence) {
    long frameNumber = frameNumbers.incrementAndGet();
    long timestamp = System.nanoTime();
    int rotation = sensorOrientation(session);
    Shown now = shown;
    for (Surface surface : request.getTargets()) {
      ImageReader reader = StandInImageReader.readerOf(surface);
      if (reader == null) {
        continue; // the preview: nothing reads it here
      }
      int w = reader.getWidth();
      int h = reader.getHeight();
      if (reader.getImageFormat() == ImageFormat.YUV_420_888) {
        byte[] nv21 = now.frames.computeIfAbsent(w + "x" + h + "@" + rotation,
            k -> toNv21(sensorFrame(now.image, w, h, rotation)));
        int ySize = w * h;
        int chroma = ySize / 2 - 1;
        StandInImageReader.queue(reader, timestamp,
            new ByteBuffer[] {
              ByteBuffer.wrap(nv21, 0, ySize).slice(),
              ByteBuffer.wrap(nv21, ySize + 1, chroma).slice(),
              ByteBuffer.wrap(nv21, ySize, chroma).slice()
            },
            new int[] {w, w, w}, new int[] {1, 2, 2});
      } else if (reader.getImageFormat() == ImageFormat.JPEG) {
        // Like HALs that turn the pixels by the requested JPEG_ORIENTATION (no EXIF rotation).
        Integer requested = request.get(CaptureRequest.JPEG_ORIENTATION);
        int turn = requested == null ? 0 : requested;
        boolean swap = turn % 180 != 0;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        sensorFrame(now.image, swap ? h : w, swap ? w : h, (rotation - turn + 360) % 360)
            .compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] bytes = jpeg.toByteArray();
        StandInImageReader.queue(reader, timestamp, new ByteBuffer[] {ByteBuffer.wrap(bytes)},
            new int[] {0}, new int[] {0});
      }
    }
    TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
        .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
        .setSequenceId(sequenceId)
        .build();
    ReflectionHelpers.setField(result, "mRequest", request);
    ReflectionHelpers.setField(result, "mFrameNumber", frameNumber);
    if (callback == null) {
      return;
    }
    executor.execute(() -> {
      callback.onCaptureStarted(session.session, request, timestamp, frameNumber);
      callback.onCaptureCompleted(session.session, request, result);
      if (endsSequence) {
        callback.onCaptureSequenceCompleted(session.session, sequenceId, frameNumber);
      }
    });
  }

  private static int sensorOrientation(StandInCaptureSession session) {
    Context context = ApplicationProvider.getApplicationContext();
    try {
      return context.getSystemService(CameraManager.class)
          .getCameraCharacteristics(session.session.getDevice().getId())
          .get(CameraCharacteristics.SENSOR_ORIENTATION);
    } catch (Exception e) {
      return 0;
    }
  }

  /** The shown image as the sensor delivers it: w x h, turned back by the sensor orientation. */
  private static Bitmap sensorFrame(Bitmap source, int w, int h, int rotation) {
    Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    if (source == null) {
      return frame; // black
    }
    boolean turned = rotation % 180 != 0;
    Matrix m = new Matrix();
    m.setScale((float) (turned ? h : w) / source.getWidth(), (float) (turned ? w : h) / source.getHeight());
    m.postRotate(-rotation);
    RectF bounds = new RectF(0, 0, source.getWidth(), source.getHeight());
    m.mapRect(bounds);
    m.postTranslate(-bounds.left, -bounds.top);
    new Canvas(frame).drawBitmap(source, m, new Paint(Paint.FILTER_BITMAP_FLAG));
    return frame;
  }

  /** BT.601 YUV in NV21 order: Y plane, then interleaved V, U at half resolution. */
  private static byte[] toNv21(Bitmap frame) {
    int w = frame.getWidth();
    int h = frame.getHeight();
    int[] argb = new int[w * h];
    frame.getPixels(argb, 0, w, 0, 0, w, h);
    byte[] out = new byte[w * h * 3 / 2];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int c = argb[y * w + x];
        int r = (c >> 16) & 0xff;
        int g = (c >> 8) & 0xff;
        int b = c & 0xff;
        out[y * w + x] = (byte) clamp(0.299f * r + 0.587f * g + 0.114f * b);
        if (y % 2 == 0 && x % 2 == 0) {
          int i = w * h + (y / 2) * w + x;
          out[i] = (byte) clamp(0.5f * r - 0.419f * g - 0.081f * b + 128);
          out[i + 1] = (byte) clamp(-0.169f * r - 0.331f * g + 0.5f * b + 128);
        }
      }
    }
    return out;
  }

  private static int clamp(float v) {
    return Math.max(0, Math.min(255, Math.round(v)));
  }
}

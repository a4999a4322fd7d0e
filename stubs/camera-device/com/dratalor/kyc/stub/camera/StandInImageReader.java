/*
 * STAND-IN for the camera device (part of CameraStandIn): a shadow of android.media.ImageReader
 * extending Robolectric's native one (which gives the reader a real Surface). It remembers which
 * Surface belongs to which reader, so the frame source can fill the readers a capture request
 * targets, and hands out the images the frame source queued (acquireLatestImage/acquireNextImage),
 * honouring maxImages; readers the frame source never fed behave as in Robolectric.
 */
package com.dratalor.kyc.stub.camera;

import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class StandInImageReader extends ShadowNativeImageReader {
  private static final Map<Surface, WeakReference<ImageReader>> READERS =
      Collections.synchronizedMap(new WeakHashMap<>());

  @RealObject ImageReader reader;
  private final ArrayDeque<FrameImage> queued = new ArrayDeque<>();
  private int acquired;
  private volatile boolean fed; // by the frame source; other readers keep Robolectric's behaviour

  @Override
  @Implementation
  protected Surface getSurface() {
    Surface surface = super.getSurface();
    READERS.put(surface, new WeakReference<>(reader));
    return surface;
  }

  @Implementation
  protected Image acquireNextImage() {
    if (!fed) {
      return reflector(RealImageReader.class, reader).acquireNextImage();
    }
    synchronized (this) {
      return take(queued.pollFirst());
    }
  }

  @Implementation
  protected Image acquireLatestImage() {
    if (!fed) {
      return reflector(RealImageReader.class, reader).acquireLatestImage();
    }
    synchronized (this) {
      FrameImage latest = queued.pollLast();
      queued.clear();
      return take(latest);
    }
  }

  @ForType(ImageReader.class)
  interface RealImageReader {
    @Direct
    Image acquireNextImage();

    @Direct
    Image acquireLatestImage();
  }

  private Image take(FrameImage image) {
    if (image == null) {
      return null;
    }
    if (acquired >= reader.getMaxImages()) {
      throw new IllegalStateException("maxImages (" + reader.getMaxImages() + ") has already been acquired");
    }
    acquired++;
    return image;
  }

  /** The reader whose surface this is, or null (a preview surface). */
  static ImageReader readerOf(Surface surface) {
    WeakReference<ImageReader> reader = READERS.get(surface);
    return reader == null ? null : reader.get();
  }

  /** Queues a frame (dropping the oldest beyond maxImages) and signals image-available. */
  static void queue(ImageReader reader, long timestamp, ByteBuffer[] planes, int[] rowStrides,
      int[] pixelStrides) {
    StandInImageReader shadow = org.robolectric.shadow.api.Shadow.extract(reader);
    synchronized (shadow) {
      shadow.fed = true;
      shadow.queued.addLast(shadow.new FrameImage(timestamp, planes, rowStrides, pixelStrides));
      while (shadow.queued.size() > reader.getMaxImages()) {
        shadow.queued.pollFirst();
      }
    }
    ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
        ClassParameter.from(Object.class, new WeakReference<>(reader)));
  }

  /** One frame: planes laid out by the frame source. */
  final class FrameImage extends Image {
    private final long timestamp;
    private final Plane[] planes;
    private boolean closed;

    FrameImage(long timestamp, ByteBuffer[] buffers, int[] rowStrides, int[] pixelStrides) {
      this.timestamp = timestamp;
      this.planes = new Plane[buffers.length];
      for (int i = 0; i < buffers.length; i++) {
        ByteBuffer buffer = buffers[i];
        int rowStride = rowStrides[i];
        int pixelStride = pixelStrides[i];
        planes[i] = new Plane() {
          @Override public int getRowStride() { return rowStride; }
          @Override public int getPixelStride() { return pixelStride; }
          @Override public ByteBuffer getBuffer() { return buffer; }
        };
      }
      mIsImageValid = true;
    }

    @Override public int getFormat() { return reader.getImageFormat(); }
    @Override public int getWidth() { return reader.getWidth(); }
    @Override public int getHeight() { return reader.getHeight(); }
    @Override public long getTimestamp() { return timestamp; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public Plane[] getPlanes() { return planes; }

    @Override
    public void close() {
      synchronized (StandInImageReader.this) {
        if (!closed) {
          closed = true;
          mIsImageValid = false;
          acquired--;
        }
      }
    }
  }
}

/*
 * STAND-IN for the camera device (part of CameraStandIn): a shadow of android.view.Surface
 * extending Robolectric's native one. There a Surface made from a SurfaceTexture has no native
 * object (isValid() is false), so CameraX refuses the preview surface a PreviewView (TextureView)
 * provides and never streams. Here such a Surface takes over the native surface of a small
 * ImageReader (a sink nobody reads), so it is valid.
 */
package com.dratalor.kyc.stub.camera;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.ImageReader;
import android.view.Surface;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = Surface.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class StandInSurface extends ShadowNativeSurface {
  private static final List<ImageReader> sinks = new ArrayList<>();

  @Implementation
  protected static long nativeCreateFromSurfaceTexture(SurfaceTexture texture) {
    ImageReader sink = ImageReader.newInstance(64, 64, PixelFormat.RGBA_8888, 2);
    Surface surface = sink.getSurface();
    long nativeObject = ReflectionHelpers.getField(surface, "mNativeObject");
    // now owned by the new Surface: the sink's Surface lets go of it without releasing it
    ReflectionHelpers.callInstanceMethod(surface, "setNativeObjectLocked",
        ClassParameter.from(long.class, 0L));
    synchronized (sinks) {
      sinks.add(sink);
    }
    return nativeObject;
  }

  static void closeSinks() {
    synchronized (sinks) {
      for (ImageReader sink : sinks) {
        sink.close();
      }
      sinks.clear();
    }
  }
}

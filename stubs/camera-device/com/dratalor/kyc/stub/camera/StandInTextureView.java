/*
 * STAND-IN for the camera device (part of CameraStandIn): a shadow of android.view.TextureView.
 * Robolectric never makes a TextureView's SurfaceTexture available (that needs hardware drawing),
 * so a PreviewView (COMPATIBLE mode uses a TextureView) never hands CameraX a preview surface and
 * the camera never streams. Once the view is attached, this gives its listener a SurfaceTexture.
 */
package com.dratalor.kyc.stub.camera;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(TextureView.class)
public class StandInTextureView extends ShadowTextureView {
  @RealObject TextureView view;

  @Implementation
  protected void onAttachedToWindow() {
    reflector(TextureViewReflector.class, view).onAttachedToWindow();
    view.post(() -> {
      TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
      if (listener != null && view.isAttachedToWindow()) {
        listener.onSurfaceTextureAvailable(new SurfaceTexture(false),
            Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1));
      }
    });
  }

  @ForType(TextureView.class)
  interface TextureViewReflector {
    @Direct
    void onAttachedToWindow();
  }
}

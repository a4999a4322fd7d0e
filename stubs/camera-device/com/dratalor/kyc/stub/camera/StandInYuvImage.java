/*
 * STAND-IN for the native half of android.graphics.YuvImage: under Robolectric compressToJpeg has
 * nothing behind it (returns false, writes nothing). This shadow converts NV21 to RGB in Java
 * (BT.601) and writes a JPEG with Bitmap.compress (needs graphicsMode=NATIVE).
 */
package com.dratalor.kyc.stub.camera;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import java.io.OutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class StandInYuvImage {
  @RealObject YuvImage image;

  @Implementation
  protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
    if (image.getYuvFormat() != ImageFormat.NV21) {
      return false;
    }
    byte[] data = image.getYuvData();
    int w = image.getWidth();
    int h = image.getHeight();
    int[] argb = new int[rect.width() * rect.height()];
    for (int y = rect.top; y < rect.bottom; y++) {
      for (int x = rect.left; x < rect.right; x++) {
        int yy = data[y * w + x] & 0xff;
        int vu = w * h + (y / 2) * w + (x / 2) * 2;
        int v = (data[vu] & 0xff) - 128;
        int u = (data[vu + 1] & 0xff) - 128;
        int r = clamp(yy + 1.402f * v);
        int g = clamp(yy - 0.344f * u - 0.714f * v);
        int b = clamp(yy + 1.772f * u);
        argb[(y - rect.top) * rect.width() + (x - rect.left)] = 0xff000000 | (r << 16) | (g << 8) | b;
      }
    }
    Bitmap bitmap = Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
    return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
  }

  private static int clamp(float value) {
    return Math.max(0, Math.min(255, Math.round(value)));
  }
}

/*
 * STAND-IN for the camera device (part of CameraStandIn): a shadow of camera2's
 * CameraCaptureSessionImpl. Robolectric's own shadow accepts requests but never answers them; this
 * one keeps the repeating request (CameraStandIn's frame source answers it with frames) and answers
 * single and burst captures at once (still captures that target a JPEG ImageReader get the last
 * frame as a JPEG).
 */
package com.dratalor.kyc.stub.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class StandInCaptureSession {
  @RealObject CameraCaptureSessionImpl session;

  /** The repeating request with its callback and executor; null when none. */
  volatile Request repeating;

  static final class Request {
    final CaptureRequest request;
    final Executor executor;
    final CameraCaptureSession.CaptureCallback callback;
    final int sequenceId;

    Request(CaptureRequest request, Executor executor, CameraCaptureSession.CaptureCallback callback) {
      this.request = request;
      this.executor = executor;
      this.callback = callback;
      this.sequenceId = CameraStandIn.nextSequenceId();
    }
  }

  @Implementation
  protected int setSingleRepeatingRequest(CaptureRequest request, Executor executor,
      CameraCaptureSession.CaptureCallback callback) {
    Request r = new Request(request, executor, callback);
    repeating = r;
    CameraStandIn.sessionStarted(this);
    return r.sequenceId;
  }

  @Implementation
  protected int captureSingleRequest(CaptureRequest request, Executor executor,
      CameraCaptureSession.CaptureCallback callback) {
    return captureBurstRequests(Collections.singletonList(request), executor, callback);
  }

  @Implementation
  protected int captureBurstRequests(List<CaptureRequest> requests, Executor executor,
      CameraCaptureSession.CaptureCallback callback) {
    int sequenceId = CameraStandIn.nextSequenceId();
    for (CaptureRequest request : requests) {
      CameraStandIn.deliver(this, request, executor, callback, sequenceId, true);
    }
    return sequenceId;
  }

  @Implementation
  protected void stopRepeating() {
    repeating = null;
  }

  @Implementation
  protected void abortCaptures() {
    repeating = null;
  }

  @Implementation
  protected void close() {
    repeating = null;
    CameraStandIn.sessionClosed(this);
    CameraCaptureSession.StateCallback callback =
        ReflectionHelpers.getField(session, "mStateCallback");
    callback.onClosed(session);
  }
}

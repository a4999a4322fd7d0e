package com.dratalor.kyc

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import com.dratalor.kyc.data.local.PreferencesManager
import com.dratalor.kyc.data.repository.KycRepository
import com.dratalor.kyc.di.NetworkModule
import com.dratalor.kyc.stub.camera.CameraStandIn
import com.dratalor.kyc.stub.server.KycServerStub
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Starts the KYC server stand-in on a free port, points the app's server_url setting at it,
 * grants the camera permission and installs the camera stand-in, before the activity starts;
 * stops both afterwards.
 */
class KycAppRule : ExternalResource() {
    var server = KycServerStub()
        private set
    private var port = 0

    /** A new, empty server on the same port, as after a server restart */
    fun restartServer() {
        server.stop()
        server = KycServerStub().also { it.start(port) }
    }

    override fun before() {
        port = server.start(0)
        repositoryAt(server.baseUrl)
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        CameraStandIn.install()
    }

    override fun after() {
        CameraStandIn.reset()
        server.stop()
    }
}

/** Points the server_url setting at [url]; returns the repository as the app's NetworkModule builds it */
fun repositoryAt(url: String): KycRepository {
    val context = ApplicationProvider.getApplicationContext<Context>()
    context.getSharedPreferences("kyc_prefs", Context.MODE_PRIVATE).edit()
        .putString(PreferencesManager.KEY_SERVER_URL, url).commit()
    val retrofit = NetworkModule.provideRetrofit(NetworkModule.provideOkHttpClient(), PreferencesManager(context))
    return KycRepository(NetworkModule.provideKycApiService(retrofit))
}

fun <T> Result<T>.value(): T = getOrElse { throw AssertionError("call failed", it) }

/** Registers a user as the registration flow does, with [finger] for all four; returns its session id */
fun KycRepository.registerUser(finger: Bitmap): String = runBlocking {
    val sessionId = startSession().value()
    listOf(true, false, true).forEach { eyesOpen -> processLivenessFrame(sessionId, TestImages.face(eyesOpen)).value() }
    uploadIdBothSides(sessionId, TestImages.idFront("ID<0123456789<ANA LIMA<1990-01-15<2035-01-15"), TestImages.idBack(), TestImages.face(true)).value()
    uploadFourFingerprints(sessionId, finger, finger, finger, finger).value()
    sessionId
}

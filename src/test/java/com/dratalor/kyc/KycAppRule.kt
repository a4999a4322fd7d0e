package com.dratalor.kyc

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dratalor.kyc.data.local.PreferencesManager
import com.dratalor.kyc.stub.camera.CameraStandIn
import com.dratalor.kyc.stub.server.KycServerStub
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
        val app = ApplicationProvider.getApplicationContext<Application>()
        app.getSharedPreferences("kyc_prefs", Context.MODE_PRIVATE).edit()
            .putString(PreferencesManager.KEY_SERVER_URL, server.baseUrl).commit()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        CameraStandIn.install()
    }

    override fun after() {
        CameraStandIn.reset()
        server.stop()
    }
}

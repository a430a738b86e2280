/*
 * Checks MainActivity's channel routes and D-pad cursor under Robolectric. Each test starts a
 * fresh activity, idles the main looper, and resets MediaRouter's global router afterwards. Calls
 * use the same channel names the activity registers, and answers are read from Reply's value or
 * error code. Tests where the tap bridge should draw its cursor switch the UI mode to television
 * first.
 */
package com.evdafen.salamander

import android.app.UiModeManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Looper.getMainLooper
import android.provider.Settings
import android.view.KeyEvent
import android.view.ViewGroup
import androidx.mediarouter.media.MediaRouter
import com.evdafen.salamander.player.Media3ClearKeyPlayerView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private val content get() = activity.findViewById<ViewGroup>(android.R.id.content)

    @Before fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(getMainLooper()).idle()
    }

    @After fun resetRouter() = MediaRouter.resetGlobalRouter()

    /**
     * Sets the shadow UiModeManager's mode; the tap bridge test shows the cursor is drawn only
     * after this.
     */
    private fun television() = shadowOf(activity.getSystemService(UiModeManager::class.java))
        .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)

    private fun press(keyCode: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        // idle() runs only tasks that are already due, so the hide task posted four seconds ahead
        // stays pending and the cursor stays visible.
        shadowOf(getMainLooper()).idle()
    }

    private fun enableTapBridge() {
        activity.call("input", "enableVideoTapBridge")
        shadowOf(getMainLooper()).idle()
    }

    @Test fun startRegistersEachRouteAndThePlayerView() {
        // 0.5 is what getBrightness answers on a fresh activity.
        assertEquals(0.5f, activity.call("brightness", "getBrightness").value)
        // A null code means getDeviceId answered without an error, whatever its value.
        assertNull(activity.call("input", "getDeviceId").code)
        assertEquals(false, activity.call("pip", "isPipSupported").value)
        assertEquals(false, activity.call("cast", "isCastAvailable").value)
        assertTrue(activity.createView(null) is Media3ClearKeyPlayerView)
    }

    @Test fun setBrightnessIsReadBackAndClampedToOne() {
        activity.call("brightness", "setBrightness", mapOf("value" to 0.25))
        assertEquals(0.25f, activity.call("brightness", "getBrightness").value)
        // An integer 3 is taken as well as a double, and the test expects the stored value to be
        // capped at 1.
        activity.call("brightness", "setBrightness", mapOf("value" to 3))
        assertEquals(1f, activity.call("brightness", "getBrightness").value)
    }

    @Test fun getDeviceIdAnswersTheAndroidId() {
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "tv-42")
        assertEquals("tv-42", activity.call("input", "getDeviceId").value)
    }

    @Test fun installApkOpensTheInstallerOnACacheFileOnly() {
        val apk = File(activity.cacheDir, "update.apk").apply { writeText("apk") }
        assertNull(activity.call("input", "installApk", mapOf("path" to apk.path)).code)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The installer is given a content uri for the cached file, not its file path.
        assertEquals("content://com.evdafen.salamander.fileprovider/cache/update.apk", started.data.toString())
        assertEquals("application/vnd.android.package-archive", started.type)
        // An empty path answers NO_PATH, and a file outside the cache dir answers INSTALL_FAILED
        // even though it exists.
        assertEquals("NO_PATH", activity.call("input", "installApk", mapOf("path" to "")).code)
        val outside = File(activity.filesDir, "other.apk").apply { writeText("apk") }
        assertEquals("INSTALL_FAILED", activity.call("input", "installApk", mapOf("path" to outside.path)).code)
    }

    @Test fun pictureInPictureIsEnteredWhereSupported() {
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        assertEquals(true, activity.call("pip", "isPipSupported").value)
        assertEquals(true, activity.call("pip", "enterPipMode").value)
    }

    @Test fun tapBridgeDrawsOneCursorOnTelevisionOnly() {
        enableTapBridge()
        // Off television, enabling the bridge adds no view to content.
        assertEquals(0, content.childCount)
        television()
        enableTapBridge()
        enableTapBridge()
        // Enabling twice still leaves a single cursor in content.
        assertEquals(1, content.childCount)
        activity.call("input", "disableVideoTapBridge")
        assertEquals(0, content.childCount)
    }

    @Test fun dpadMovesTheCursorUpToTheEdge() {
        television()
        enableTapBridge()
        val cursor = activity.cursorView!!
        val start = cursor.x
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(cursor.x > start)
        // Fifty more steps of 24 dp each are expected to reach the right edge, where
        // MathUtils.clamp holds x at content width minus cursor width.
        repeat(50) { press(KeyEvent.KEYCODE_DPAD_RIGHT) }
        assertEquals((content.width - cursor.width).toFloat(), cursor.x)
    }

    @Test fun dpadCentreTapsThePlayerViewUnderTheCursor() {
        television()
        // The player view fills content, so the cursor sits over it; it gets view id 0 as the
        // first view made, which names its event channel.
        activity.createView(null)
        val events = activity.listen("clearkey_player_events_0")
        enableTapBridge()
        // Centre sends a down and an up at the cursor's centre, and FlutterActivity passes that
        // touch to the player view, which is expected to report a tap.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(events.any { it["event"] == "tap" })
    }
}

/*
 * Bridges Flutter method calls to Android features, with each handler instance serving one feature
 * group picked by its route number: screen brightness; a TV cursor overlay, device id and APK
 * install; picture-in-picture; or casting. onMethodCall dispatches on the route, then each group
 * dispatches on the method name, answers through the Result and replies notImplemented for unknown
 * names. Shared state lives on the activity (cursor view and position, D-pad flag, hide task, cast
 * manager). refreshCursor only brings a cursor to the front after enableVideoTapBridge has created
 * one.
 */
package app.channel

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Rational
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.mediarouter.app.MediaRouteChooserDialog
import compat.PipParamsHelper
import com.evdafen.salamander.MainActivity
import util.MathUtils
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

// App-level platform handlers on their MethodChannels
class PlatformChannelHandler(
    val activity: MainActivity,
    val route: Int
) : MethodChannel.MethodCallHandler {

    // Nag-dispatch ng calls sa tamang handler
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Any route other than 0, 1 or 2 falls through to the cast handler.
        when (route) {
            ROUTE_BRIGHTNESS -> handleBrightness(call, result)
            ROUTE_INPUT      -> handleInput(call, result)
            ROUTE_PIP        -> handlePip(call, result)
            else             -> handleCast(call, result)
        }
    }

    // Mga calls sa screen brightness
    private fun handleBrightness(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getBrightness" -> {
                val br = activity.window.attributes.screenBrightness
                // A negative window brightness means no override is set and the system level
                // applies, so 0.5 is reported instead.
                result.success(if (br < 0) 0.5f else br)
            }
            "setBrightness" -> {
                // A missing or non-numeric "value" argument falls back to 0.5.
                val v = call.argument<Number>("value")?.let { MathUtils.clamp(it.toFloat(), 1f) } ?: 0.5f
                // The attributes are assigned back to the window because changing the returned
                // object alone does not make the window apply the new brightness.
                activity.window.attributes =
                    activity.window.attributes.apply { screenBrightness = v }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    // Mga calls sa input bridge
    private fun handleInput(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "enableVideoTapBridge" -> {
                val uiManager =
                    activity.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                // The cursor is only created in television UI mode; elsewhere the call still
                // succeeds but does nothing.
                if (uiManager.currentModeType ==
                    android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) {
                    activity.dpadActive = true
                    // This guard keeps repeated enable calls from adding a second cursor view.
                    if (activity.cursorView == null) {
                        val root    = activity.findViewById<ViewGroup>(android.R.id.content)
                        val density = activity.resources.displayMetrics.density
                        // The cursor is 28 dp square, so at density 2.0 it is 56 px.
                        val size    = (28 * density).toInt()
                        val cv = View(activity).apply {
                            background = android.graphics.drawable.GradientDrawable().apply {
                                shape = android.graphics.drawable.GradientDrawable.OVAL
                                setColor(android.graphics.Color.parseColor("#CCA855F7"))
                                setStroke((2 * density).toInt(), android.graphics.Color.WHITE)
                            }
                        }
                        root.addView(cv, FrameLayout.LayoutParams(size, size))
                        activity.cursorView = cv
                        // This centers the cursor in the content root; for example, a width of
                        // 1920 and a size of 56 give x = 960 - 28 = 932.
                        activity.cursorX = root.width  / 2f - size / 2f
                        activity.cursorY = root.height / 2f - size / 2f
                        activity.cursorView?.x = activity.cursorX
                        activity.cursorView?.y = activity.cursorY
                        activity.showCursor()
                    }
                }
                result.success(null)
            }
            "refreshCursor" -> {
                activity.cursorView?.bringToFront()
                activity.showCursor()
                result.success(null)
            }
            "disableVideoTapBridge" -> {
                activity.dpadActive = false
                // Pending hide callbacks are cancelled so none runs after the cursor is removed.
                activity.mainHandler.removeCallbacks(activity.hideCursorTask)
                val root = activity.findViewById<ViewGroup>(android.R.id.content)
                activity.cursorView?.let { root.removeView(it) }
                activity.cursorView = null
                result.success(null)
            }
            "getDeviceId" -> {
                val id = Settings.Secure.getString(
                    activity.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
                result.success(id)
            }
            "installApk" -> {
                val path = call.argument<String>("path")
                if (path.isNullOrEmpty()) {
                    result.error("NO_PATH", "Walang naibigay na APK path", null)
                } else {
                    try {
                        val file = File(path)
                        // The authority must match a FileProvider declared under this package; a
                        // path outside its configured roots throws and is reported as
                        // INSTALL_FAILED.
                        val uri = androidx.core.content.FileProvider.getUriForFile(
                            activity,
                            "${activity.packageName}.fileprovider",
                            file
                        )
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(uri, "application/vnd.android.package-archive")
                            // The read grant lets the installer open the content URI, and NEW_TASK
                            // is added for the launched installer.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        activity.startActivity(intent)
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("INSTALL_FAILED", e.message ?: "Hindi ma-launch ang installer", null)
                    }
                }
            }
            else -> result.notImplemented()
        }
    }

    // Mga capability check at pag-trigger para sa picture-in-picture
    private fun handlePip(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isPipSupported" -> {
                // Both API 26 or later and the picture-in-picture system feature are required.
                val supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
                result.success(supported)
            }
            "enterPipMode" -> {
                var entered = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        PipParamsHelper.prepare()
                        // The result is the boolean returned by the activity; any exception, or an
                        // API level below 26, leaves it false.
                        entered = activity.enterPictureInPictureMode(
                            PipParamsHelper.newBuilder().setAspectRatio(Rational(16, 9)).build()
                        )
                    } catch (_: Exception) {}
                }
                result.success(entered)
            }
            else -> result.notImplemented()
        }
    }

    // Mga operasyon sa cast session
    private fun handleCast(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isCastAvailable" ->
                result.success(activity.castManager?.isAvailable() ?: false)
            "showCastPicker" -> {
                try {
                    // With no cast manager or no selector, no dialog is shown, yet the call still
                    // succeeds with null.
                    val selector = activity.castManager?.mergedSelector
                    if (selector != null) {
                        MediaRouteChooserDialog(activity).apply {
                            setRouteSelector(selector)
                            show()
                        }
                    }
                } catch (_: Exception) {}
                result.success(null)
            }
            "startCast" -> {
                // Missing arguments fall back to an empty URL, a default title and an HLS MIME
                // type.
                val url      = call.argument<String>("url") ?: ""
                val title    = call.argument<String>("title") ?: "Salamander"
                val mimeType = call.argument<String>("mimeType") ?: "application/x-mpegURL"
                // This replies with whatever loadMedia returns, or false when there is no cast
                // manager.
                result.success(
                    activity.castManager?.loadMedia(url, title, mimeType) ?: false
                )
            }
            "stopCast" -> {
                // This does nothing when no cast manager exists, but it still reports success.
                activity.castManager?.stopCasting()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Route numbers that the channel setup passes in to choose a handler group.
     */
    companion object {
        private const val ROUTE_INPUT      = 1
        private const val ROUTE_BRIGHTNESS = 0
        private const val ROUTE_PIP        = 2
    }
}

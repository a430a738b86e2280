package com.evdafen.salamander

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import app.channel.PlatformChannelHandler
import com.evdafen.salamander.player.Media3ClearKeyPlayerViewFactory
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import util.MathUtils

// Starts the Flutter screens and joins them to the platform channels and the player view
class MainActivity : FlutterActivity() {

    var castManager: CastManager? = null

    // State ng TV cursor na ginagamit ng input bridge
    var dpadActive = false
    var cursorView: View? = null
    var cursorX = 0f
    var cursorY = 0f
    val mainHandler = Handler(Looper.getMainLooper())
    val hideCursorTask = Runnable { cursorView?.visibility = View.INVISIBLE }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        castManager = CastManager(this)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        CHANNELS.forEachIndexed { route, name ->
            MethodChannel(messenger, name).setMethodCallHandler(PlatformChannelHandler(this, route))
        }
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "com.evdafen.salamander/clearkey_player", Media3ClearKeyPlayerViewFactory(messenger))
    }

    // Shows the cursor and hides it again after a while without D-pad input
    fun showCursor() {
        cursorView?.visibility = View.VISIBLE
        mainHandler.removeCallbacks(hideCursorTask)
        mainHandler.postDelayed(hideCursorTask, CURSOR_HIDE_MS)
    }

    // While the tap bridge is on, the D-pad moves the cursor and centre or enter taps under it
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val cv = cursorView
        if (!dpadActive || cv == null || event.keyCode !in CURSOR_KEYS) return super.dispatchKeyEvent(event)
        if (event.action != KeyEvent.ACTION_DOWN) return true
        val step = CURSOR_STEP_DP * resources.displayMetrics.density
        val root = findViewById<View>(android.R.id.content)
        val (dx, dy) = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT  -> -step to 0f
            KeyEvent.KEYCODE_DPAD_RIGHT -> step to 0f
            KeyEvent.KEYCODE_DPAD_UP    -> 0f to -step
            KeyEvent.KEYCODE_DPAD_DOWN  -> 0f to step
            else -> {
                tapAt(cv)
                return true
            }
        }
        cursorX = MathUtils.clamp(cursorX + dx, (root.width - cv.width).toFloat())
        cursorY = MathUtils.clamp(cursorY + dy, (root.height - cv.height).toFloat())
        cv.x = cursorX
        cv.y = cursorY
        showCursor()
        return true
    }

    // Sends a down and an up touch at the cursor's centre, as a finger tap would
    private fun tapAt(cv: View) {
        val location = IntArray(2).also { cv.getLocationInWindow(it) }
        val x = location[0] + cv.width / 2f
        val y = location[1] + cv.height / 2f
        val time = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val touch = MotionEvent.obtain(time, time, action, x, y, 0)
            dispatchTouchEvent(touch)
            touch.recycle()
        }
    }

    companion object {
        // The list index is each channel's route in PlatformChannelHandler
        private val CHANNELS = listOf(
            "com.evdafen.salamander/brightness",
            "com.evdafen.salamander/input",
            "com.evdafen.salamander/pip",
            "com.evdafen.salamander/cast",
        )
        private val CURSOR_KEYS = setOf(
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
        )
        private const val CURSOR_STEP_DP = 24
        private const val CURSOR_HIDE_MS = 4_000L
    }
}

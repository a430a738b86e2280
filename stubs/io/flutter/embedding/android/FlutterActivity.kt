// Stand-in for Flutter's FlutterActivity (no registry here serves the embedding): it makes its engine
// in onCreate, lets the subclass configure it, and hands each touch to the platform view under it.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import android.view.MotionEvent
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this)
        configureFlutterEngine(flutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val location = IntArray(2)
        val view = flutterEngine.platformViewsController.views.lastOrNull {
            it.getLocationInWindow(location)
            ev.x >= location[0] && ev.x < location[0] + it.width &&
                ev.y >= location[1] && ev.y < location[1] + it.height
        } ?: return super.dispatchTouchEvent(ev)
        val local = MotionEvent.obtain(ev)
        local.offsetLocation(-location[0].toFloat(), -location[1].toFloat())
        view.dispatchTouchEvent(local)
        local.recycle()
        return true
    }
}

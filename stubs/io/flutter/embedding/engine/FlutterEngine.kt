// Stand-in for the Flutter engine (no registry here serves the embedding): it holds the messenger and
// the platform views controller that its activity configures.
package io.flutter.embedding.engine

import android.app.Activity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewsController

class FlutterEngine(activity: Activity) {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController(activity)

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}

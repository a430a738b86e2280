// Stand-in for the Flutter engine's platform views (no registry here serves the embedding). It has only
// what the project calls, plus the Dart side's part that tests use: PlatformViewsController.createView.
package io.flutter.plugin.platform

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.flutter.plugin.common.StandardMessageCodec

interface PlatformView {
    fun getView(): View?
    fun dispose()
}

abstract class PlatformViewFactory(val createArgsCodec: StandardMessageCodec?) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    internal val factories = HashMap<String, PlatformViewFactory>()

    fun registerViewFactory(viewType: String, factory: PlatformViewFactory): Boolean =
        factories.put(viewType, factory) == null
}

class PlatformViewsController(private val activity: Activity) {
    val registry = PlatformViewRegistry()
    internal val views = ArrayList<View>()

    /** The Dart side's view: made by the registered factory and shown over the whole content. */
    fun createView(viewType: String, args: Any?): PlatformView {
        val factory = registry.factories[viewType] ?: error("No factory for $viewType")
        val platformView = factory.create(activity, views.size, args)
        platformView.getView()?.let {
            views.add(it)
            activity.findViewById<ViewGroup>(android.R.id.content).addView(
                it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        return platformView
    }
}

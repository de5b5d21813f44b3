/*
 * Stand-in for the Flutter engine's plugin registry: one plugin per class, attached to the engine
 * when added, to the activity while one is attached, detached when the engine is destroyed.
 */
package io.flutter.embedding.engine.plugins

import android.app.Activity
import android.content.Intent
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val plugins = LinkedHashMap<Class<*>, FlutterPlugin>()
    private var activityBinding: ActivityPluginBinding? = null

    fun add(plugin: FlutterPlugin) {
        if (plugins.containsKey(plugin.javaClass)) return
        plugins[plugin.javaClass] = plugin
        plugin.onAttachedToEngine(binding)
        activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
    }

    fun get(pluginClass: Class<out FlutterPlugin>): FlutterPlugin? = plugins[pluginClass]

    fun attachToActivity(activity: Activity) {
        val newBinding = ActivityPluginBinding(activity)
        activityBinding = newBinding
        plugins.values.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(newBinding) }
    }

    fun detachFromActivity() {
        if (activityBinding == null) return
        activityBinding = null
        plugins.values.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
    }

    /**
     * Flutter calls every listener and reports whether any consumed the result, whereas any here
     * stops at the first listener that returns true.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        activityBinding?.activityResultListeners?.any { it.onActivityResult(requestCode, resultCode, data) } ?: false

    fun removeAll() {
        detachFromActivity()
        plugins.values.forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }
}

/* Stand-in for Flutter's FlutterLoader: the app bundle lives under the default asset path. */
package io.flutter.embedding.engine.loader

class FlutterLoader {
    fun findAppBundlePath(): String = "flutter_assets"
}

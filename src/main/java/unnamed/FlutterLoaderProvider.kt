package unnamed

import io.flutter.embedding.engine.loader.FlutterLoader

/** The app's FlutterLoader, which locates the Dart bundle the engines run. */
object FlutterLoaderProvider {
    val flutterLoader = FlutterLoader()

    fun get() = this
}

/*
 * Stand-in for Flutter's DartExecutor: the engine's messenger. With no Dart VM here it keeps the
 * entrypoint and arguments it was asked to run.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor : BinaryMessenger() {
    class DartEntrypoint(val pathToBundle: String, val dartEntrypointFunctionName: String)

    var entrypoint: DartEntrypoint? = null
        private set
    var entrypointArgs: List<String>? = null
        private set

    fun executeDartEntrypoint(dartEntrypoint: DartEntrypoint, dartEntrypointArgs: List<String>?) {
        entrypoint = dartEntrypoint
        entrypointArgs = dartEntrypointArgs
    }
}

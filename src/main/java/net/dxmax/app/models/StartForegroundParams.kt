/*
 * Pairs a notification title with its content text in one value.
 */
package net.dxmax.app.models

data class StartForegroundParams(val title: String, val content: String)

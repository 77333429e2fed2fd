/*
 * Launches MainActivity, waits for Login and prints the backend address plus every non-blank
 * visible text; nothing else is asserted.
 */
package com.talrivio.chat

import org.junit.Test

/** The start: MainActivity under Robolectric against the backend replacement; prints what the screen shows. */
class StartApp : AppTest() {
    @Test fun start() {
        val activity = launch()
        activity.await("Login")
        println("Backend replacement at ${backend.base}; the screen shows:")
        activity.texts().filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}

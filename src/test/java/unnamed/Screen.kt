package unnamed

import android.os.Looper
import android.view.View
import android.widget.EditText
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Drives one MainActivity by tapping its views, as a user would. */
class Screen(val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()) {
    val activity: MainActivity get() = controller.get()
    val viewModel get() = activity.viewModel
    val state get() = viewModel.gameState.value

    fun tap(tag: String) {
        activity.window.decorView.findViewWithTag<View>(tag).performClick()
        idle()
    }

    fun type(text: String, field: String = "address") = activity.window.decorView.findViewWithTag<EditText>(field).setText(text)

    /** Taps the from and to squares of each move. */
    fun play(vararg moves: String) = moves.forEach { tap(it.substring(0, 2)); tap(it.substring(2, 4)) }

    fun status() = activity.run { render(); status.text.toString() }

    fun close() {
        controller.get().finish()
        controller.pause().stop().destroy()
    }

    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Lets the main looper's clock and real time run until [done] holds. */
        fun waitUntil(done: () -> Boolean) {
            repeat(3000) {
                if (done()) return
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                Thread.sleep(5)
            }
            fail("condition not reached")
        }
    }
}

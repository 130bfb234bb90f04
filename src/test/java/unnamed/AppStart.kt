package unnamed

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start command: launches MainActivity and prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.render()
        println(activity.status.text)
        println(activity.viewModel.gameState.value.board.toFen().split(" ")[0].split("/").joinToString("\n"))
    }
}

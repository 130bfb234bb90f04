/*
 * Starts MainActivity under Robolectric through its whole lifecycle, renders it and prints the
 * status line followed by the board as eight text lines. Squares are found by view tags such as
 * "e4", printed from rank 8 down to 1, with empty squares shown as dots. The test asserts nothing.
 */
package unnamed

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start command: launches MainActivity and prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // setup drives the activity through create, start and resume before it is used.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.render()
        println(activity.status.text)
        for (rank in 8 downTo 1) {
            // Each line joins the eight files a to h, for example ". . . . k . . ." for a rank
            // holding only one piece.
            println("abcdefgh".map { file -> activity.window.decorView.findViewWithTag<TextView>("$file$rank").text.ifEmpty { "." } }.joinToString(" "))
        }
    }
}

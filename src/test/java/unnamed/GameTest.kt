/*
 * Plays whole games through a Robolectric Screen: AI games with saving and restoring, a local
 * game, puzzles, promotion and the clock. Saved games are read and written straight through
 * ChessDatabase.helper, and preferences through Stats, so the tests can set up an earlier run's
 * state and check what a finished game leaves behind. waitUntil polls until the AI's reply, a
 * puzzle's take-back or a clock flag has happened.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.isActive
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.Screen.Companion.waitUntil

@RunWith(RobolectricTestRunner::class)
class GameTest {
    /**
     * Returns null when there is no row, which is how a finished game shows that its save was
     * deleted.
     */
    private fun savedFen() = ChessDatabase.helper!!.readableDatabase
        .rawQuery("SELECT fen FROM saved_game WHERE id = 1", null).use { if (it.moveToFirst()) it.getString(0) else null }

    @Test
    fun theAiAnswersEachMoveAndTheGameIsSaved() {
        val screen = Screen()
        screen.tap("AI MEDIUM")
        for (move in listOf("e2e4", "d2d4")) {
            val before = screen.state.board
            screen.play(move)
            // The player's move must change the board before the AI replies.
            assertNotEquals(before, screen.state.board)
            // White to move again means the AI has answered.
            waitUntil { screen.state.board.sideToMove == Color.WHITE }
            assertEquals(GameStatus.ONGOING, screen.state.status)
        }
        // Two moves and two replies.
        assertEquals(4, screen.state.boardHistory.size)
        // The saved row follows the board after every move.
        assertEquals(screen.state.board.toFen(), savedFen())
    }

    @Test
    fun aSavedGameWithTheAiToMoveIsAnsweredAndKeptAcrossARecreate() {
        // Opening and closing one Screen sets up the database helper and its table, so a row can
        // be inserted before the next Screen reads it.
        Screen().close()
        ChessDatabase.helper!!.writableDatabase.execSQL(
            "INSERT INTO saved_game VALUES (1, 'rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq - 0 1', 1, 'EASY', 300, 0, 300000, 300000)",
        )
        val screen = Screen()
        waitUntil { screen.state.board.sideToMove == Color.WHITE }
        val viewModel = screen.viewModel
        val board = screen.state.board
        screen.controller.recreate()
        // recreate keeps the same view model instance.
        assertTrue(viewModel === screen.viewModel)
        // The same board object shows that the AI did not move again after the recreate.
        assertTrue(board === screen.state.board)
        assertTrue(screen.viewModel.viewModelScope.isActive)
    }

    @Test
    fun aSavedAiGameComesBackAndItsEndUpdatesRatingAndStats() {
        Screen().close()
        // The streak of an earlier run of the app.
        Stats.getPreferences()!!.edit().putInt("current_streak", 1).commit()
        ChessDatabase.helper!!.writableDatabase.execSQL(
            "INSERT INTO saved_game VALUES (1, '6k1/5ppp/8/8/8/8/5PPP/3R2K1 w - - 0 1', 1, 'HARD', 300, 0, 250000, 240000)",
        )
        val screen = Screen()
        assertEquals(GameMode.VS_AI, screen.state.mode)
        assertEquals(Difficulty.HARD, screen.state.difficulty)
        assertEquals("6k1/5ppp/8/8/8/8/5PPP/3R2K1 w - - 0 1", screen.state.board.toFen())
        // The 1000 ms tolerance allows for the clock ticking before this read.
        assertEquals(250000.0, screen.viewModel.clock!!.readings.value.white.toDouble(), 1000.0)
        screen.play("d1d8")
        assertEquals(GameStatus.CHECKMATE, screen.state.status)
        val prefs = Stats.getPreferences()!!
        assertEquals(1, prefs.getInt("wins", 0))
        assertEquals(1, prefs.getInt("games_played_vs_ai", 0))
        // The earlier streak of 1 plus this win gives 2.
        assertEquals(2, prefs.getInt("current_streak", 0))
        // Beating 1600 from 1200 gives about 1229.
        assertTrue(Ratings.rating() > 1200)
        // The saved row is deleted when the game ends.
        assertNull(savedFen())
    }

    @Test
    fun aLocalGameEndsInCheckmateStalemateOrRepetition() {
        val screen = Screen()
        screen.tap("Local game")
        // f3, e5, g4, Qh4 is checkmate.
        screen.play("f2f3", "e7e5", "g2g4", "d8h4")
        assertEquals(GameStatus.CHECKMATE, screen.state.status)
        screen.tap("Local game")
        screen.play("e2e3", "a7a5", "d1h5", "a8a6", "h5a5", "h7h5", "h2h4", "a6h6", "a5c7", "f7f6", "c7d7", "e8f7",
            "d7b7", "d8d3", "b7b8", "d3h7", "b8c8", "f7g6", "c8e6")
        assertEquals(GameStatus.STALEMATE, screen.state.status)
        screen.tap("Local game")
        screen.play("b1c3", "b8c6", "c3b1", "c6b8", "b1c3", "b8c6", "c3b1")
        assertEquals(GameStatus.ONGOING, screen.state.status)
        // The starting position, reached at plies 0 and 4, comes back at ply 8, its third
        // occurrence, so the game is drawn.
        screen.play("c6b8")
        assertEquals(GameStatus.DRAW_REPETITION, screen.state.status)
    }

    @Test
    fun aPuzzleAnswersARightMoveTakesBackAWrongOneAndIsSolved() {
        val screen = Screen()
        screen.tap("Next puzzle")
        screen.tap("Next puzzle")
        assertEquals(2, screen.state.puzzle!!.id)
        // Choosing a puzzle stores its id, here 2 after two taps.
        assertEquals(2, Stats.getPreferences()!!.getInt("last_puzzle_id", 0))
        val start = screen.state.board
        screen.play("h2h3")
        assertNotEquals(start, screen.state.board)
        // A wrong move is shown and then undone back to the very same board object.
        waitUntil { screen.state.board === start }
        screen.play("d2d8")
        waitUntil { screen.state.board.sideToMove == Color.WHITE }
        // After the right first move the puzzle plays the defender's reply.
        assertEquals("b8d8", screen.state.lastMove!!.uci())
        screen.play("d1d8")
        assertTrue(screen.state.puzzleSolved)
        assertTrue(screen.status().contains("puzzle solved"))
    }

    @Test
    fun aPromotionAsksForThePieceAndCancelLeavesThePawn() {
        val screen = Screen()
        screen.tap("Local game")
        // The h-pawn captures its way to g7, and g7h8 captures on h8 with promotion, which waits
        // for a choice.
        screen.play("h2h4", "g7g5", "h4g5", "h7h6", "g5h6", "f8g7", "h6g7", "g8f6", "g7h8")
        assertTrue(screen.status().contains("choose the promotion piece"))
        screen.tap("Cancel promotion")
        assertNull(screen.state.pendingMove)
        // Cancelling leaves the pawn on g7 and no pending move.
        assertEquals(PieceType.PAWN, screen.state.board.squares[parseSquare("g7")]!!.type)
        screen.play("g7h8")
        screen.tap("Promote KNIGHT")
        assertEquals(PieceType.KNIGHT, screen.state.board.squares[parseSquare("h8")]!!.type)
    }

    @Test
    fun theClockAddsTheIncrementAndAFlagEndsTheGameByMode() {
        val screen = Screen()
        screen.viewModel.startLocalGame(TimeControl(60, 2, "1+2"), Color.WHITE)
        screen.play("e2e4")
        // The 2 s increment lifts white above 60000 ms even after the time its move took.
        assertTrue(screen.viewModel.clock!!.whiteMs > 60000)
        // 200 ms left runs out within two or three 100 ms ticks.
        screen.viewModel.clock!!.blackMs = 200
        waitUntil { screen.state.status == GameStatus.TIMEOUT }
        assertEquals(Color.BLACK, screen.state.timedOutSide)
        // A timeout in a local game leaves the rating at 1200.
        assertEquals(1200, Ratings.rating())
        screen.tap("AI EASY")
        screen.play("e2e4")
        waitUntil { screen.state.board.sideToMove == Color.WHITE }
        screen.viewModel.clock!!.whiteMs = 200
        waitUntil { screen.state.status == GameStatus.TIMEOUT }
        // In an AI game the player's flag counts as a loss and deletes the save.
        assertEquals(1, Stats.getPreferences()!!.getInt("losses", 0))
        assertNull(savedFen())
        screen.close()
        // Closing the screen stops the clock and cancels the view model's scope.
        assertNull(screen.viewModel.clock!!.tickJob)
        assertFalse(screen.viewModel.viewModelScope.isActive)
    }
}

/*
 * Applies a delayed puzzle board update, but only if, after the wait, the game state still shows
 * the captured puzzle id, solution index and exact board instance. Mode 0 waits 600 ms, then drops
 * the last position history entry and restores the board, board history and last move from a saved
 * GameState, with status set to ONGOING. Any other mode waits 500 ms, applies the move and plays a
 * capture or move sound. The board check uses identity, so a replaced board cancels the update
 * even if its contents are equal.
 */
package unnamed

import com.example.chessapp.R
import kotlinx.coroutines.delay

/** Mode 0 restores a saved puzzle state; any other mode plays [stateOrMove] as a move. */
class MoveAnimationTask(
    private val viewModel: ChessGameViewModel,
    private val puzzleId: Int,
    private val solutionIndex: Int,
    private val board: Board,
    private val stateOrMove: Any,
    completion: Any?,
    private val mode: Int,
) : SuspendTask {
    override suspend fun invokeSuspend() {
        when (mode) {
            0 -> {
                val moveHistory = viewModel.positionHistory
                val state = viewModel.gameState
                // The restore happens only if, after the delay, the puzzle, its solution index and
                // the board instance are unchanged. Otherwise the update is dropped.
                delay(600)
                val value = state.value
                if (value.mode == GameMode.PUZZLE) {
                    val puzzle = value.puzzle
                    if (puzzle != null && puzzle.id == puzzleId && value.solutionIndex == solutionIndex && value.board === board) {
                        // The guard avoids removeAt(-1) on an empty history.
                        if (moveHistory.isNotEmpty()) {
                            moveHistory.removeAt(moveHistory.size - 1)
                        }
                        val snapshot = stateOrMove as GameState
                        state.value = value.copy(
                            board = snapshot.board,
                            boardHistory = snapshot.boardHistory,
                            status = GameStatus.ONGOING,
                            lastMove = snapshot.lastMove,
                        )
                    }
                }
            }
            else -> {
                val move = stateOrMove as Move
                val state = viewModel.gameState
                delay(500)
                val value = state.value
                if (value.mode == GameMode.PUZZLE) {
                    val puzzle = value.puzzle
                    if (puzzle != null && puzzle.id == puzzleId && value.solutionIndex == solutionIndex && value.board === board) {
                        // A capture is judged on the board before the move: an occupied
                        // destination square, or an en passant move whose destination is empty.
                        val capture = state.value.board.squares[move.to] != null || move.enPassant
                        val newBoard = BoardUtils.applyMove(state.value.board, move)
                        if (capture) {
                            Sounds.play(R.raw.sfx_capture)
                        } else {
                            Sounds.play(R.raw.sfx_move)
                        }
                        state.value = state.value.copy(board = newBoard, lastMove = move)
                    }
                }
            }
        }
    }
}

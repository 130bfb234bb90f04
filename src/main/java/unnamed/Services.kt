/*
 * Runs the game's clock, the AI opponent and the app's persistence around a chess view model.
 * GameClock counts the running side down every 100 ms and publishes a ClockReading. ClockTask
 * collects those readings and calls timeOut on the view model when the running side reaches zero
 * in an ongoing game. AiMoveTask searches a board snapshot on a background dispatcher with negamax
 * and alpha-beta, and applies the move only if the view model still shows that same board object.
 * Stats and Ratings keep counters, a streak and an Elo rating in one preferences file reached
 * through Stats.context, Sounds plays resources through a SoundPool built on first use, and
 * ChessDatabase defines the single saved_game table.
 */
package unnamed

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.media.SoundPool
import java.net.NetworkInterface
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.pow

class AiSession(@JvmField val difficulty: Difficulty, @JvmField val color: Color, @JvmField val timeControl: TimeControl)

/**
 * Its fields match the saved_game columns one for one, so a row maps directly onto it.
 */
class SavedGame(
    @JvmField val fen: String,
    @JvmField val myColorWhite: Boolean,
    @JvmField val difficulty: String,
    @JvmField val initialSeconds: Int,
    @JvmField val incrementSeconds: Int,
    @JvmField val whiteMs: Long,
    @JvmField val blackMs: Long,
)

/** Remaining milliseconds of each side. */
class ClockReading(@JvmField val white: Long, @JvmField val black: Long)

/** A chess clock: the running side's time goes down while it ticks; a time control of 0 s is untimed. */
class GameClock(@JvmField val timeControl: TimeControl, private val scope: CoroutineScope) {
    /**
     * Converts seconds to milliseconds as a Long; 300 s gives 300000 ms.
     */
    @JvmField var whiteMs = timeControl.initialSeconds * 1000L
    @JvmField var blackMs = whiteMs
    /**
     * While this is null no side loses time, even though sync keeps publishing readings.
     */
    @JvmField var runningSide: Color? = null
    @JvmField var pendingSide: Color? = null
    /**
     * A time control of 0 s or less starts paused, so an untimed game never runs down.
     */
    @JvmField var paused = timeControl.initialSeconds <= 0
    /**
     * System.nanoTime is monotonic, so a change of the wall clock cannot add or remove time.
     */
    @JvmField var lastTickNanos = System.nanoTime()
    @JvmField var tickJob: Job? = null
    /**
     * Every sync replaces the value, and ClockTask collects these readings.
     */
    @JvmField val readings = ObservableState(ClockReading(whiteMs, blackMs))

    /** Charges the time since the last tick to the running side and publishes the times. */
    fun sync() {
        val now = System.nanoTime()
        // Integer division truncates to whole milliseconds: 100.7 ms counts as 100.
        val spent = (now - lastTickNanos) / 1_000_000
        // The baseline moves on even while paused, so time spent paused is not charged once the
        // clock resumes.
        lastTickNanos = now
        if (!paused) when (runningSide) {
            // Clamps at zero, so 50 ms left minus 100 ms spent gives 0 rather than a negative
            // value; ClockTask tests for <= 0.
            Color.WHITE -> whiteMs = maxOf(0, whiteMs - spent)
            Color.BLACK -> blackMs = maxOf(0, blackMs - spent)
            null -> {}
        }
        readings.value = ClockReading(whiteMs, blackMs)
    }

    fun start() {
        // Cancelling first keeps at most one ticking loop alive.
        tickJob?.cancel()
        // Publishes at once rather than waiting up to 100 ms for the first tick.
        readings.value = ClockReading(whiteMs, blackMs)
        // start does not reset lastTickNanos, so the first tick charges all the time since the
        // last sync; setWhiteActive calls sync just before, which keeps that gap short.
        tickJob = scope.launch {
            // Loops until the job is cancelled by start, stop or the end of the scope.
            while (true) {
                delay(100)
                sync()
            }
        }
    }

    fun stop() {
        tickJob?.cancel()
        // Clearing the reference marks the clock as stopped; GameTest checks that tickJob is null
        // after close.
        tickJob = null
    }

    fun setWhiteActive(side: Color) {
        // Charges the elapsed time to the side that was running before the switch, so the new side
        // starts from a fresh baseline.
        sync()
        runningSide = side
        start()
    }
}

/** Ends the game on time when the running side's clock reaches zero. */
class ClockTask(
    private val clock: GameClock,
    private val viewModel: ChessGameViewModel,
    completion: Any?,
    id: Int,
) : SuspendTask {
    override suspend fun invokeSuspend() {
        // Collects for as long as the flow emits, so the check below runs on every 100 ms reading.
        clock.readings.flow.collect { reading ->
            val side = clock.runningSide
            // When side is WHITE this reads white's time and otherwise black's; a null side is
            // excluded by the next condition.
            val left = if (side == Color.WHITE) reading.white else reading.black
            // The ONGOING test stops repeated timeOut calls, because the clock keeps ticking after
            // the game ends.
            if (side != null && !clock.paused && left <= 0 && viewModel.gameState.value.status == GameStatus.ONGOING) {
                viewModel.timeOut(side, true)
            }
        }
    }
}

/** Searches the AI's reply off the main thread and plays it if the position is still the same. */
class AiMoveTask(
    private val viewModel: ChessGameViewModel,
    private val snapshot: Board,
    private val current: GameState,
    private val seen: Set<String>,
    private val clockMs: Long?,
    private val incrementMs: Long,
    completion: Any?,
) : SuspendTask {
    override suspend fun invokeSuspend() {
        val started = System.currentTimeMillis()
        // A null difficulty searches at the MEDIUM depth.
        val depth = (current.difficulty ?: Difficulty.MEDIUM).searchDepth
        // Short of time, the AI looks only one move ahead.
        val budgetDepth = if (clockMs != null && clockMs + incrementMs < 10_000) 1 else depth
        // Returns without playing when there is no legal move.
        val move = withContext(Dispatchers.Default) { bestMove(snapshot, budgetDepth) } ?: return
        // Pads the reply to at least moveDelayMs in total: with 500 ms and a 200 ms search it
        // waits 300 ms, and a search longer than the delay gives a non-positive delay, which
        // returns at once.
        delay(viewModel.moveDelayMs - (System.currentTimeMillis() - started))
        val state = viewModel.gameState.value
        // Identity rather than equality: if the board was replaced while the search ran, even by
        // an equal position, the result is dropped.
        if (state.mode == GameMode.VS_AI && state.status == GameStatus.ONGOING && state.board === snapshot) {
            viewModel.gameState.value = state.copy(timeoutPending = false)
            viewModel.applyMove(move, false)
        }
    }

    private fun bestMove(board: Board, depth: Int): Move? {
        var best: Move? = null
        var bestScore = Int.MIN_VALUE
        for (move in BoardUtils.legalMoves(board)) {
            // Each root move is searched with the full window, and the child's score is negated
            // into the mover's view.
            val score = -search(BoardUtils.applyMove(board, move), depth - 1, -INF, INF)
            // The strict > keeps the first of several equally scored moves, and the null check
            // makes sure the first move is always taken.
            if (best == null || score > bestScore) {
                best = move
                bestScore = score
            }
        }
        return best
    }

    /** Negamax with alpha-beta; positions already seen in this game count as draws. */
    private fun search(board: Board, depth: Int, alphaIn: Int, beta: Int): Int {
        // The key is the FEN with its last two tokens removed, so a position already reached in
        // the game scores as a draw (0) whatever the move counters say.
        if (Strings.dropLastToken(Strings.dropLastToken(board.toFen())) in seen) return 0
        val moves = BoardUtils.legalMoves(board)
        // Checkmate scores -INF + 1 for the side to move, which keeps its negation at the parent,
        // INF - 1, inside the root window; stalemate is 0.
        if (moves.isEmpty()) return if (BoardUtils.isInCheck(board, board.sideToMove)) -INF + 1 else 0
        // Scores from the side to move's view, as negamax requires.
        if (depth <= 0) return evaluate(board)
        var alpha = alphaIn
        for (move in moves) {
            alpha = maxOf(alpha, -search(BoardUtils.applyMove(board, move), depth - 1, -beta, -alpha))
            // A fail-hard cutoff: the loop stops once alpha reaches beta and returns alpha.
            if (alpha >= beta) break
        }
        return alpha
    }

    /** Material, plus a little for pieces near the centre. */
    private fun evaluate(board: Board) = board.squares.indices.sumOf { sq ->
        val piece = board.squares[sq] ?: return@sumOf 0
        // Uses the square's Chebyshev distance from the board centre: file 3, rank 3 gives 3.5 -
        // 0.5 = 3, times 5 = 15, and a corner or edge square gives 0, so the bonus is 0, 5, 10 or
        // 15 by ring.
        val centre = 5 * (3.5 - maxOf(Math.abs(sq % 8 - 3.5), Math.abs(sq / 8 - 3.5))).toInt()
        (VALUES[piece.type.ordinal] + centre) * if (piece.color == board.sideToMove) 1 else -1
    }

    private companion object {
        /**
         * Bounds every score, so mate values stay inside (-INF, INF).
         */
        const val INF = 1_000_000
        /**
         * Indexed by PieceType ordinal; the entry for ordinal 5 is 0, so that piece counts only
         * its centre bonus.
         */
        val VALUES = intArrayOf(100, 300, 310, 500, 900, 0)
    }
}

/** The app's preferences: games, wins, losses, streak, rating and the last puzzle. */
object Stats {
    /**
     * Must be set before use; while it is null every read gives its default and every write is
     * skipped.
     */
    @JvmField var context: Context? = null
    /**
     * Reads the preferences on each access, so it always reflects the last apply.
     */
    private val streak get() = getPreferences()?.getInt("current_streak", 0) ?: 0

    @JvmStatic fun getPreferences(): SharedPreferences? = context?.getSharedPreferences("chess_stats_prefs", Context.MODE_PRIVATE)

    @JvmStatic fun setStreak(value: Int) { getPreferences()?.edit()?.putInt("current_streak", value)?.apply() }

    /**
     * A negative streak counts as 0, so a stored streak of 1 becomes 2 after a win, which GameTest
     * checks.
     */
    @JvmStatic fun recordWin() = record("wins", maxOf(streak, 0) + 1)

    /**
     * A loss resets the streak to 0.
     */
    @JvmStatic fun recordLoss() = record("losses", 0)

    private fun record(key: String, newStreak: Int) {
        val prefs = getPreferences() ?: return
        // Updates the game count, the result counter and the streak in one edit; apply updates the
        // in-memory preferences at once and writes to disk in the background.
        prefs.edit().putInt("games_played_vs_ai", prefs.getInt("games_played_vs_ai", 0) + 1)
            .putInt(key, prefs.getInt(key, 0) + 1).putInt("current_streak", newStreak).apply()
    }
}

/** Elo ratings: the player's own is kept in the stats preferences. */
object Ratings {
    /**
     * 1200 is used when nothing has been stored yet or there is no context.
     */
    @JvmStatic
    fun rating() = Stats.getPreferences()?.getInt("rating", 1200) ?: 1200

    /**
     * Elo with K = 32: at 1200 against 1600, expected = 1 / (1 + 10^1) ≈ 0.091, so a win (score 1)
     * gives 1200 + 32 × 0.909 ≈ 1229.
     */
    @JvmStatic
    fun update(score: Double, opponentRating: Int) {
        val own = rating()
        val expected = 1 / (1 + 10.0.pow((opponentRating - own) / 400.0))
        Stats.getPreferences()?.edit()?.putInt("rating", Math.round(own + 32 * (score - expected)).toInt())?.apply()
    }

    /**
     * MEDIUM and null both map to 1200.
     */
    @JvmStatic
    fun ratingFor(difficulty: Difficulty?) = when (difficulty) { Difficulty.EASY -> 800; Difficulty.HARD -> 1600; else -> 1200 }

    /** This device's own player profile. */
    @JvmStatic
    fun localPlayer(): Opponent {
        // Without preferences a new UUID is made on every call and is not stored.
        val prefs = Stats.getPreferences()
        var id = prefs?.getString("player_id", null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs?.edit()?.putString("player_id", id)?.apply()
        }
        // Takes the first site-local address of any interface, or null when there is none.
        val net = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().flatMap { it.inetAddresses.toList() }
            .firstOrNull { it.isSiteLocalAddress }?.hostAddress
        // Without the Bluetooth permission getting the address throws SecurityException, and the
        // address is then null, as it is when there is no adapter.
        val ble = try { BluetoothAdapter.getDefaultAdapter()?.address } catch (e: SecurityException) { null }
        return Opponent(id, android.os.Build.MODEL ?: "Player", ble, net, rating(), true)
    }
}

/**
 * Plays sound resources; the first request for a resource loads it, and the load listener plays it
 * once loading succeeds.
 */
object Sounds {
    private var pool: SoundPool? = null
    private val loaded = HashMap<Int, Int>()

    @JvmStatic
    fun play(resId: Int) {
        val context = Stats.context ?: return
        // Builds the pool on first use with two streams at most, and sets one listener that plays
        // any sample whose load status is 0.
        val pool = pool ?: SoundPool.Builder().setMaxStreams(2).build().also { created ->
            pool = created
            created.setOnLoadCompleteListener { p, id, status -> if (status == 0) p.play(id, 1f, 1f, 1, 0, 1f) }
        }
        val id = loaded[resId]
        // Later requests play the stored sample id directly.
        if (id == null) loaded[resId] = pool.load(context, resId, 1) else pool.play(id, 1f, 1f, 1, 0, 1f)
    }
}

/** The saved AI game: one row with id 1. */
class ChessDatabase(context: Context) : SQLiteOpenHelper(context, "chess.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // One table with an integer primary key; the saved game is the row with id 1.
        db.execSQL(
            "CREATE TABLE saved_game (id INTEGER PRIMARY KEY, fen TEXT NOT NULL, my_color_white INTEGER, " +
                "difficulty TEXT NOT NULL, initial_seconds INTEGER, increment_seconds INTEGER, white_ms INTEGER, black_ms INTEGER)",
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        /**
         * A process-wide helper that tests read to query saved_game directly.
         */
        @JvmField var helper: SQLiteOpenHelper? = null
    }
}

/*
 * Defines the enums and small value types shared by the game and connection code, ObservableState,
 * which keeps a value in a MutableStateFlow, and GameState, the screen state with 38 fields. Each
 * GameState field has a bit number equal to its parameter position, 0 to 37. field reads a field
 * by that bit, and the private array constructor builds a state from 38 values in the same order.
 * merge fills such an array from a base state, then overwrites each field whose mask bit is clear.
 * The secondary constructor starts from the defaults and copy starts from a given state, so all of
 * these must keep one numbering.
 */
package unnamed

import kotlinx.coroutines.flow.MutableStateFlow

enum class GameMode { VS_AI, PUZZLE, VS_PLAYER_LOCAL, VS_PLAYER_NETWORK }

enum class GameStatus {
    ONGOING, CHECKMATE, STALEMATE, DRAW_50_MOVES, DRAW_REPETITION, DRAW_MATERIAL, TIMEOUT, RESIGNATION, DRAW_AGREEMENT
}

/**
 * searchDepth rises from 1 for EASY to 3 for HARD.
 */
enum class Difficulty(@JvmField val searchDepth: Int) { EASY(1), MEDIUM(2), HARD(3) }

enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED, FAILED }

enum class SessionState { AUTHENTICATING, TRANSPORT_CONNECTED, PLAYING, DISCONNECTED }

enum class TrustState { TRUSTED, FIRST_SEEN, UNSIGNED, BAD_SIGNATURE, IMPERSONATION }

enum class TransportType { NETWORK, BLUETOOTH }

class TimeControl(@JvmField val initialSeconds: Int, @JvmField val incrementSeconds: Int, @JvmField val label: String) {
    companion object {
        @JvmField val DEFAULT = TimeControl(300, 0, "5+0")
        /**
         * FALLBACK is the same instance as DEFAULT: 300 seconds with no increment.
         */
        @JvmField val FALLBACK = DEFAULT
    }
}

class Puzzle(@JvmField val id: Int, @JvmField val fen: String, @JvmField val solution: ArrayList<String>)

class Opponent(
    @JvmField val playerId: String,
    @JvmField val name: String,
    @JvmField val bleAddress: String?,
    @JvmField val netAddress: String?,
    @JvmField val rating: Int,
    @JvmField val verified: Boolean,
)

class ChatEntry(@JvmField val sender: String?, @JvmField val text: String?, @JvmField val mine: Boolean, @JvmField val sentAtMillis: Long)

/** A value that can be watched; Java callers set it with setValue or update. */
class ObservableState<T>(initial: T) {
    /**
     * Backed by a MutableStateFlow, so collectors receive each new value, but assigning a value
     * equal to the current one emits nothing.
     */
    @JvmField val flow = MutableStateFlow(initial)
    var value: T
        get() = flow.value
        set(v) { flow.value = v }

    /**
     * Has the same effect as assigning value.
     */
    fun update(expected: Any?, v: T) { value = v }

    fun setValue(expected: Any?, v: T) { value = v }
}

/** The whole screen state. Its fields follow the bit numbers of the Java constructor and copy masks. */
data class GameState(
    @JvmField val board: Board = FenParser.parse(FenParser.START),
    @JvmField val selectedSquare: Int? = null,
    @JvmField val legalMoves: List<Move> = emptyList(),
    @JvmField val boardHistory: List<Board> = emptyList(),
    @JvmField val status: GameStatus = GameStatus.ONGOING,
    @JvmField val playerColor: Color = Color.WHITE,
    @JvmField val mode: GameMode = GameMode.VS_PLAYER_LOCAL,
    @JvmField val puzzleStarted: Boolean = false,
    @JvmField val difficulty: Difficulty? = null,
    @JvmField val timeoutPending: Boolean = false,
    @JvmField val puzzle: Puzzle? = null,
    @JvmField val solutionIndex: Int = 0,
    @JvmField val puzzleSolved: Boolean = false,
    @JvmField val puzzleFailed: Boolean = false,
    @JvmField val canOfferDraw: Boolean = true,
    @JvmField val animating: Boolean = false,
    @JvmField val hint: Any? = null,
    @JvmField val needsResponse: Boolean = false,
    @JvmField val notice: Any? = null,
    @JvmField val timedOutSide: Color? = null,
    @JvmField val winner: Color? = null,
    @JvmField val connectionState: ConnectionState = ConnectionState.DISCONNECTED,
    @JvmField val trustFailed: Boolean = false,
    @JvmField val rejoining: Boolean = false,
    @JvmField val versionMismatch: Boolean = false,
    @JvmField val sessionState: SessionState = SessionState.DISCONNECTED,
    @JvmField val safetyNumber: String? = null,
    @JvmField val lastMove: Move? = null,
    @JvmField val pendingMove: PendingMove? = null,
    @JvmField val chatMessages: List<ChatEntry> = emptyList(),
    @JvmField val chatVersion: Int = 0,
    @JvmField val drawOfferSent: Boolean = false,
    @JvmField val drawOffered: Boolean = false,
    @JvmField val opponent: Opponent? = null,
    @JvmField val opponentTimedOut: Boolean = false,
    @JvmField val hasPendingOffer: Boolean = false,
    @JvmField val inviteReceived: Boolean = false,
    @JvmField val transport: TransportType? = null,
) {
    /** A clear bit takes the argument, a set bit keeps the default. */
    constructor(
        board: Board?, playerColor: Color?, mode: GameMode?, puzzleStarted: Boolean, difficulty: Difficulty?,
        puzzle: Puzzle?, canOfferDraw: Boolean, connectionState: ConnectionState?, rejoining: Boolean,
        sessionState: SessionState?, opponent: Opponent?, transport: TransportType?, mask1: Int, mask2: Int,
    ) : this(merge(GameState(), arrayOf(board, playerColor, mode, puzzleStarted, difficulty, puzzle, canOfferDraw,
        connectionState, rejoining, sessionState, opponent, transport), CONSTRUCTOR_BITS, mask(mask1, mask2)))

    // The 38 values arrive in bit order, so v[i] must be the field that field(i) returns.
    @Suppress("UNCHECKED_CAST")
    private constructor(v: Array<Any?>) : this(
        v[0] as Board, v[1] as Int?, v[2] as List<Move>, v[3] as List<Board>, v[4] as GameStatus, v[5] as Color,
        v[6] as GameMode, v[7] as Boolean, v[8] as Difficulty?, v[9] as Boolean, v[10] as Puzzle?, v[11] as Int,
        v[12] as Boolean, v[13] as Boolean, v[14] as Boolean, v[15] as Boolean, v[16], v[17] as Boolean, v[18],
        v[19] as Color?, v[20] as Color?, v[21] as ConnectionState, v[22] as Boolean, v[23] as Boolean,
        v[24] as Boolean, v[25] as SessionState, v[26] as String?, v[27] as Move?, v[28] as PendingMove?,
        v[29] as List<ChatEntry>, v[30] as Int, v[31] as Boolean, v[32] as Boolean, v[33] as Opponent?,
        v[34] as Boolean, v[35] as Boolean, v[36] as Boolean, v[37] as TransportType?,
    )

    // A flagged opponent timeout reports TIMEOUT whatever status holds.
    fun effectiveStatus() = if (opponentTimedOut) GameStatus.TIMEOUT else status

    fun localColor() = playerColor

    // Bit 37, and any higher number, reads transport.
    private fun field(bit: Int): Any? = when (bit) {
        0 -> board; 1 -> selectedSquare; 2 -> legalMoves; 3 -> boardHistory; 4 -> status; 5 -> playerColor
        6 -> mode; 7 -> puzzleStarted; 8 -> difficulty; 9 -> timeoutPending; 10 -> puzzle; 11 -> solutionIndex
        12 -> puzzleSolved; 13 -> puzzleFailed; 14 -> canOfferDraw; 15 -> animating; 16 -> hint
        17 -> needsResponse; 18 -> notice; 19 -> timedOutSide; 20 -> winner; 21 -> connectionState
        22 -> trustFailed; 23 -> rejoining; 24 -> versionMismatch; 25 -> sessionState; 26 -> safetyNumber
        27 -> lastMove; 28 -> pendingMove; 29 -> chatMessages; 30 -> chatVersion; 31 -> drawOfferSent
        32 -> drawOffered; 33 -> opponent; 34 -> opponentTimedOut; 35 -> hasPendingOffer; 36 -> inviteReceived
        else -> transport
    }

    companion object {
        /**
         * Gives the bit of each secondary-constructor parameter in order: board is 0, playerColor
         * is 5, and so on up to transport at 37.
         */
        private val CONSTRUCTOR_BITS = intArrayOf(0, 5, 6, 7, 8, 10, 14, 21, 23, 25, 33, 37)
        /**
         * Gives the bit of each copy parameter in order. Bits 5, 6, 8, 10 and 14 are absent, so
         * copy always keeps those fields from state; 7, 22, 24 and 34 are handled by RAISED_BITS.
         */
        private val COPY_BITS = intArrayOf(
            0, 1, 2, 3, 4, 9, 11, 12, 13, 15, 16, 17, 18, 19, 20, 21, 23, 25, 26, 27, 28, 29, 30, 31, 32, 33, 35, 36, 37,
        )

        /** Flags that a copy raises when their bit is cleared, since no argument carries them. */
        private val RAISED_BITS = intArrayOf(7, 22, 24, 34)

        /**
         * mask1 supplies bits 0..31 and mask2 bits 32 and up. The and with 0xffffffffL keeps a
         * negative mask1 from sign-extending into mask2's bits, so mask1 = -1 with mask2 = 0 still
         * leaves bit 33 clear.
         */
        private fun mask(mask1: Int, mask2: Int) = (mask1.toLong() and 0xffffffffL) or (mask2.toLong() shl 32)

        private fun merge(base: GameState, args: Array<Any?>, bits: IntArray, mask: Long): Array<Any?> {
            // Starts from every field of base, so a set bit, or a field with no argument, keeps
            // base's value.
            val values = Array(38) { base.field(it) }
            // args[i] belongs to field bits[i]. With both masks 0, every argument replaces its
            // field.
            bits.forEachIndexed { i, bit -> if (mask and (1L shl bit) == 0L) values[bit] = args[i] }
            // Only copy raises flags: a clear bit 7, 22, 24 or 34 sets puzzleStarted, trustFailed,
            // versionMismatch or opponentTimedOut to true.
            if (bits === COPY_BITS) RAISED_BITS.forEach { if (mask and (1L shl it) == 0L) values[it] = true }
            return values
        }

        /** A clear bit takes the argument, a set bit keeps the value of [state]. */
        @JvmStatic
        fun copy(
            state: GameState, board: Board?, selectedSquare: Int?, legalMoves: List<Move>?, boardHistory: List<Board>?,
            status: GameStatus?, timeoutPending: Boolean, solutionIndex: Int, puzzleSolved: Boolean,
            puzzleFailed: Boolean, animating: Boolean, hint: Any?, needsResponse: Boolean, notice: Any?,
            timedOutSide: Color?, winner: Color?, connectionState: ConnectionState?, rejoining: Boolean,
            sessionState: SessionState?, safetyNumber: String?, lastMove: Move?, pendingMove: PendingMove?,
            chatMessages: List<ChatEntry>?, chatVersion: Int, drawOfferSent: Boolean, drawOffered: Boolean,
            opponent: Opponent?, hasPendingOffer: Boolean, inviteReceived: Boolean, transport: TransportType?,
            mask1: Int, mask2: Int,
        ) = GameState(merge(state, arrayOf(board, selectedSquare, legalMoves, boardHistory, status, timeoutPending,
            solutionIndex, puzzleSolved, puzzleFailed, animating, hint, needsResponse, notice, timedOutSide, winner,
            connectionState, rejoining, sessionState, safetyNumber, lastMove, pendingMove, chatMessages, chatVersion,
            drawOfferSent, drawOffered, opponent, hasPendingOffer, inviteReceived, transport), COPY_BITS, mask(mask1, mask2)))
    }
}

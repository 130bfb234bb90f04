/*
 * Models chess positions and rules. Squares are indices 0..63, Board is an immutable position that
 * toFen writes out, and FenParser and UciParser read positions and moves from text. Move
 * generation runs in two steps: pseudoMoves lists moves by piece rules, then legalMoves plays each
 * one with applyMove and keeps those after which isAttacked finds the mover's king safe. applyMove
 * copies the square array and derives the castling rights, en passant square and counters of the
 * next Board. BoardUtils also holds small equality helpers and a launcher that runs a SuspendTask
 * in a coroutine.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

enum class Color { WHITE, BLACK;
    fun other() = if (this == WHITE) BLACK else WHITE
}

enum class PieceType(@JvmField val letter: Char) { PAWN('p'), KNIGHT('n'), BISHOP('b'), ROOK('r'), QUEEN('q'), KING('k') }

class Piece(@JvmField val type: PieceType, @JvmField val color: Color) {
    /**
     * White pieces use uppercase letters, as FEN does, so a white knight gives 'N'.
     */
    fun letter() = if (color == Color.WHITE) type.letter.uppercaseChar() else type.letter
}

/** Squares run 0..63 with a1 = 0, h1 = 7 and h8 = 63. */
class Move(
    @JvmField val from: Int,
    @JvmField val to: Int,
    @JvmField val promotion: PieceType? = null,
    @JvmField val enPassant: Boolean = false,
) {
    /**
     * For example, a pawn from e7 (52) to e8 (60) promoting to a queen gives "e7e8q"; a move
     * without promotion adds nothing.
     */
    fun uci() = squareName(from) + squareName(to) + (promotion?.letter ?: "")
}

class PendingMove(@JvmField val from: Int, @JvmField val to: Int)

/**
 * The file comes from sq % 8 and the rank from sq / 8, so square 12 gives "e2".
 */
fun squareName(sq: Int) = "${'a' + sq % 8}${sq / 8 + 1}"

fun parseSquare(text: String): Int {
    // Anything other than a file letter followed by a rank digit gives -1.
    if (text.length != 2 || text[0] !in 'a'..'h' || text[1] !in '1'..'8') return -1
    // Inverse of squareName: "e2" gives 1 * 8 + 4 = 12.
    return (text[1] - '1') * 8 + (text[0] - 'a')
}

/** An immutable position; every move makes a new instance. */
class Board(
    @JvmField val squares: Array<Piece?>,
    @JvmField val sideToMove: Color,
    @JvmField val castling: String,
    @JvmField val epSquare: Int,
    @JvmField val halfmoveClock: Int,
    @JvmField val fullmoveNumber: Int,
) {
    fun toFen(): String {
        // Ranks run from 8 down to 1, as FEN lists them. Runs of empty squares become digits, so a
        // first rank holding only a white king on e1 gives "4K3".
        val rows = (7 downTo 0).map { rank ->
            val row = StringBuilder()
            var empty = 0
            for (file in 0..7) {
                val piece = squares[rank * 8 + file]
                if (piece == null) empty++ else {
                    if (empty > 0) row.append(empty)
                    empty = 0
                    row.append(piece.letter())
                }
            }
            if (empty > 0) row.append(empty)
            row
        }
        val side = if (sideToMove == Color.WHITE) "w" else "b"
        val ep = if (epSquare < 0) "-" else squareName(epSquare)
        // An empty castling string is written as "-".
        return "${rows.joinToString("/")} $side ${castling.ifEmpty { "-" }} $ep $halfmoveClock $fullmoveNumber"
    }
}

object FenParser {
    const val START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"

    /** Missing fields (puzzle positions often leave out the counters) take their start values. */
    @JvmStatic
    fun parse(fen: String): Board {
        // Fields are split on any whitespace. The first field always exists, so only the piece
        // placement is required.
        val fields = fen.trim().split(Regex("\\s+"))
        val squares = arrayOfNulls<Piece>(64)
        fields[0].split("/").forEachIndexed { row, text ->
            var file = 0
            for (c in text) {
                // A digit skips that many files, so in "4K3" the king lands on file 4.
                if (c.isDigit()) file += c - '0' else {
                    // A letter that names no PieceType makes first throw NoSuchElementException.
                    val type = PieceType.entries.first { it.letter == c.lowercaseChar() }
                    // Text row 0 is rank 8, so it fills squares 56..63.
                    squares[(7 - row) * 8 + file] = Piece(type, if (c.isUpperCase()) Color.WHITE else Color.BLACK)
                    file++
                }
            }
        }
        val castling = fields.getOrElse(2) { "-" }
        // The side is black only for "b". Castling "-" is stored as an empty string, the form
        // applyMove and pseudoMoves work with. An en passant field of "-" or any unreadable text
        // becomes -1, and unreadable counters fall back to 0 and 1.
        return Board(
            squares,
            if (fields.getOrNull(1) == "b") Color.BLACK else Color.WHITE,
            if (castling == "-") "" else castling,
            parseSquare(fields.getOrElse(3) { "-" }),
            fields.getOrNull(4)?.toIntOrNull() ?: 0,
            fields.getOrNull(5)?.toIntOrNull() ?: 1,
        )
    }
}

object UciParser {
    /** Malformed text gives squares of -1, which match no legal move. */
    @JvmStatic
    fun parse(uci: String): Move {
        if (uci.length < 4) return Move(-1, -1)
        // A fifth character that names no piece gives no promotion, and any text after it is
        // ignored.
        val promotion = uci.getOrNull(4)?.let { c -> PieceType.entries.firstOrNull { it.letter == c.lowercaseChar() } }
        return Move(parseSquare(uci.substring(0, 2)), parseSquare(uci.substring(2, 4)), promotion)
    }
}

object BoardUtils {
    private val KNIGHT_STEPS = listOf(1 to 2, 2 to 1, 2 to -1, 1 to -2, -1 to -2, -2 to -1, -2 to 1, -1 to 2)
    private val KING_STEPS = listOf(1 to 0, 1 to 1, 0 to 1, -1 to 1, -1 to 0, -1 to -1, 0 to -1, 1 to -1)
    private val ROOK_DIRS = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)
    private val BISHOP_DIRS = listOf(1 to 1, 1 to -1, -1 to 1, -1 to -1)
    /**
     * Order in which a promoting pawn's four moves are listed.
     */
    private val PROMOTIONS = listOf(PieceType.QUEEN, PieceType.ROOK, PieceType.BISHOP, PieceType.KNIGHT)

    /**
     * Structural equality, so two nulls count as equal.
     */
    @JvmStatic
    fun sameText(a: String?, b: String?) = a == b

    @JvmStatic
    fun sameUuid(a: java.util.UUID?, b: java.util.UUID?) = a == b

    /**
     * Moves sq by a file and rank delta. Leaving the board in either direction gives -1, so
     * offset(7, 1 to 0) is -1 rather than wrapping to 8.
     */
    private fun offset(sq: Int, step: Pair<Int, Int>): Int {
        val file = sq % 8 + step.first
        val rank = sq / 8 + step.second
        return if (file in 0..7 && rank in 0..7) rank * 8 + file else -1
    }

    /**
     * Gives one list per direction, holding the squares from sq out to the board edge, nearest
     * first; from a1 (0) along 1 to 0 this is 1..7. Blockers are left to the caller.
     */
    private fun rays(sq: Int, dirs: List<Pair<Int, Int>>): List<List<Int>> = dirs.map { dir ->
        generateSequence(offset(sq, dir)) { if (it < 0) null else offset(it, dir) }.takeWhile { it >= 0 }.toList()
    }

    /** Whether [by] attacks [sq]. */
    @JvmStatic
    fun isAttacked(b: Board, sq: Int, by: Color): Boolean {
        // True only for a piece of color by whose type is in types; -1 and empty squares give
        // false.
        fun holds(s: Int, vararg types: PieceType) = s >= 0 && b.squares[s]?.let { it.color == by && it.type in types } == true
        // Looks back from sq to where an attacking pawn would stand. White pawns attack upward, so
        // they sit one rank lower: for e4 (28) the check covers d3 (19) and f3 (21).
        val pawnRank = if (by == Color.WHITE) -1 else 1
        if (holds(offset(sq, -1 to pawnRank), PieceType.PAWN) || holds(offset(sq, 1 to pawnRank), PieceType.PAWN)) return true
        if (KNIGHT_STEPS.any { holds(offset(sq, it), PieceType.KNIGHT) }) return true
        if (KING_STEPS.any { holds(offset(sq, it), PieceType.KING) }) return true
        // Only the first occupied square on each ray can attack, and a queen counts on both rook
        // and bishop lines.
        fun slides(dirs: List<Pair<Int, Int>>, type: PieceType) = rays(sq, dirs).any { ray ->
            val hit = ray.firstOrNull { b.squares[it] != null }
            hit != null && holds(hit, type, PieceType.QUEEN)
        }
        return slides(ROOK_DIRS, PieceType.ROOK) || slides(BISHOP_DIRS, PieceType.BISHOP)
    }

    @JvmStatic
    fun isInCheck(b: Board, color: Color): Boolean {
        // With no king of that color on the board, the side is never in check.
        val king = b.squares.indexOfFirst { it?.type == PieceType.KING && it.color == color }
        return king >= 0 && isAttacked(b, king, color.other())
    }

    private fun pseudoMoves(b: Board): List<Move> {
        val side = b.sideToMove
        val moves = ArrayList<Move>()
        for (sq in 0..63) {
            val piece = b.squares[sq] ?: continue
            if (piece.color != side) continue
            // A target must be on the board and either empty or held by an enemy piece.
            fun target(to: Int) = to >= 0 && b.squares[to]?.color != side
            when (piece.type) {
                PieceType.PAWN -> {
                    val dir = if (side == Color.WHITE) 1 else -1
                    val lastRank = if (side == Color.WHITE) 7 else 0
                    fun add(to: Int, enPassant: Boolean = false) {
                        if (to / 8 == lastRank) PROMOTIONS.forEach { moves.add(Move(sq, to, it)) }
                        else moves.add(Move(sq, to, null, enPassant))
                    }
                    val one = offset(sq, 0 to dir)
                    if (one >= 0 && b.squares[one] == null) {
                        add(one)
                        val two = offset(one, 0 to dir)
                        // The double step needs the pawn on its start rank and both squares ahead
                        // empty; the first square was already checked above.
                        if (sq / 8 == (if (side == Color.WHITE) 1 else 6) && b.squares[two] == null) add(two)
                    }
                    for (df in listOf(-1, 1)) {
                        val to = offset(sq, df to dir)
                        if (to < 0) continue
                        // Diagonal steps capture an enemy piece or land on the en passant square.
                        // Since to is at least 0 here, an epSquare of -1 never matches.
                        if (b.squares[to]?.color == side.other()) add(to)
                        else if (to == b.epSquare) add(to, true)
                    }
                }
                PieceType.KNIGHT -> KNIGHT_STEPS.map { offset(sq, it) }.filter(::target).forEach { moves.add(Move(sq, it)) }
                PieceType.KING -> {
                    KING_STEPS.map { offset(sq, it) }.filter(::target).forEach { moves.add(Move(sq, it)) }
                    val home = if (side == Color.WHITE) 4 else 60
                    val enemy = side.other()
                    // Castling needs the king on its home square, not in check, and the matching
                    // letter in castling.
                    if (sq == home && !isAttacked(b, home, enemy)) {
                        val (kingSide, queenSide) = if (side == Color.WHITE) 'K' to 'Q' else 'k' to 'q'
                        // Kingside castling needs the f and g squares empty and unattacked.
                        if (kingSide in b.castling && listOf(home + 1, home + 2).all { b.squares[it] == null && !isAttacked(b, it, enemy) }) {
                            moves.add(Move(home, home + 2))
                        }
                        // Queenside castling needs the b, c and d squares empty, but only d and c
                        // must be unattacked.
                        if (queenSide in b.castling && listOf(home - 1, home - 2, home - 3).all { b.squares[it] == null } &&
                            listOf(home - 1, home - 2).none { isAttacked(b, it, enemy) }
                        ) {
                            moves.add(Move(home, home - 2))
                        }
                    }
                }
                else -> {
                    // Queens slide along both sets of lines.
                    val dirs = when (piece.type) {
                        PieceType.ROOK -> ROOK_DIRS
                        PieceType.BISHOP -> BISHOP_DIRS
                        else -> ROOK_DIRS + BISHOP_DIRS
                    }
                    for (ray in rays(sq, dirs)) {
                        for (to in ray) {
                            val occupant = b.squares[to]
                            // Sliding stops at the first occupied square, which is included only
                            // when it holds an enemy piece.
                            if (occupant?.color != side) moves.add(Move(sq, to))
                            if (occupant != null) break
                        }
                    }
                }
            }
        }
        return moves
    }

    /** The legal moves of the side to move; a promotion gives four moves, queen first. */
    @JvmStatic
    fun legalMoves(b: Board): ArrayList<Move> =
        pseudoMoves(b).filterTo(ArrayList()) { !isInCheck(applyMove(b, it), b.sideToMove) }

    /**
     * Builds the whole legal move list first, then keeps the moves that start on sq.
     */
    @JvmStatic
    fun movesFrom(b: Board, sq: Int): ArrayList<Move> = legalMoves(b).filterTo(ArrayList()) { it.from == sq }

    @JvmStatic
    fun applyMove(b: Board, m: Move): Board {
        val squares = b.squares.copyOf()
        // The from square must hold a piece; otherwise !! throws.
        val piece = squares[m.from]!!
        val capture = squares[m.to] != null || m.enPassant
        squares[m.from] = null
        // The pawn taken en passant stands behind the target square, so White capturing on d6 (43)
        // removes the pawn on d5 (35).
        if (m.enPassant) squares[m.to - (if (piece.color == Color.WHITE) 8 else -8)] = null
        val lastRank = m.to / 8 == 0 || m.to / 8 == 7
        // A pawn reaching rank 1 or 8 becomes the promotion piece, or a queen when none is given.
        squares[m.to] = if (piece.type == PieceType.PAWN && lastRank) Piece(m.promotion ?: PieceType.QUEEN, piece.color) else piece
        if (piece.type == PieceType.KING && Math.abs(m.to - m.from) == 2) {
            // Kingside e1 (4) to g1 (6) moves the rook from h1 (7) to f1 (5). Queenside e1 to c1
            // (2) moves it from a1 (0) to d1 (3).
            val (rookFrom, rookTo) = if (m.to > m.from) m.from + 3 to m.from + 1 else m.from - 4 to m.from - 1
            squares[rookTo] = squares[rookFrom]
            squares[rookFrom] = null
        }
        var castling = b.castling
        // Rights are lost when a move leaves or lands on a king or rook home square, so capturing
        // a rook on h8 (63) also removes 'k'.
        for (sq in listOf(m.from, m.to)) {
            val lost = when (sq) { 4 -> "KQ"; 60 -> "kq"; 0 -> "Q"; 7 -> "K"; 56 -> "q"; 63 -> "k"; else -> "" }
            castling = castling.filter { it !in lost }
        }
        // The en passant square is set only when a pawn of the side to move stands beside the double step.
        val doubleStep = piece.type == PieceType.PAWN && Math.abs(m.to - m.from) == 16 && listOf(-1, 1).any { df ->
            val beside = offset(m.to, df to 0)
            beside >= 0 && squares[beside]?.let { it.type == PieceType.PAWN && it.color != piece.color } == true
        }
        // The side to move flips. The en passant square is the square skipped, so e2 (12) to e4
        // (28) gives e3 (20). The halfmove clock resets on pawn moves and captures, and the full
        // move number rises after Black moves.
        return Board(
            squares,
            b.sideToMove.other(),
            castling,
            if (doubleStep) (m.from + m.to) / 2 else -1,
            if (piece.type == PieceType.PAWN || capture) 0 else b.halfmoveClock + 1,
            b.fullmoveNumber + if (b.sideToMove == Color.BLACK) 1 else 0,
        )
    }

    /** Starts [block] (a task of this app, or a suspend lambda) in [scope]; the mask is unused. */
    @JvmStatic
    fun launch(scope: CoroutineScope, context: CoroutineContext?, block: Any, mask: Int) =
        scope.launch(context ?: EmptyCoroutineContext) {
            (block as SuspendTask).invokeSuspend()
        }
}

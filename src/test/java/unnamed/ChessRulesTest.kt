/*
 * Checks chess rules on boards parsed from FEN: castling rights and checks on the king's path, en
 * passant timing, promotion choices, mate and stalemate, FEN output, and GameState.copy's bit
 * masks. Moves are compared as UCI strings, and play folds a list of UCI moves over a board
 * through findMoveByUci, so a move that is not found fails the test at the !!.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChessRulesTest {
    private fun moves(fen: String) = BoardUtils.legalMoves(FenParser.parse(fen)).map { it.uci() }

    /**
     * findMoveByUci returns null for a move it cannot find, and the !! turns that into a test
     * failure.
     */
    private fun play(fen: String, vararg ucis: String) =
        ucis.fold(FenParser.parse(fen)) { board, uci -> BoardUtils.applyMove(board, ChessGameViewModel.findMoveByUci(board, uci)!!) }

    @Test
    fun castlingIsRefusedOutOfThroughAndIntoCheckAndLostAfterAKingOrRookMove() {
        // With every square between king and rooks empty, both castles are legal.
        assertTrue(moves("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1").containsAll(listOf("e1g1", "e1c1")))
        // The rook on e5 gives check along the e-file, so neither castle is allowed.
        assertFalse(moves("4k3/8/8/4r3/8/8/8/R3K2R w KQ - 0 1").any { it == "e1g1" || it == "e1c1" })
        // The rook on f5 attacks f1, a square the king crosses, so only the queenside castle
        // remains.
        moves("4k3/8/8/5r2/8/8/8/R3K2R w KQ - 0 1").let { assertFalse("e1g1" in it); assertTrue("e1c1" in it) }
        // The rook on g5 attacks g1, the king's destination.
        moves("4k3/8/8/6r1/8/8/8/R3K2R w KQ - 0 1").let { assertFalse("e1g1" in it); assertTrue("e1c1" in it) }
        val castled = play("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1", "e1g1")
        assertEquals(PieceType.ROOK, castled.squares[parseSquare("f1")]!!.type)
        assertNull(castled.squares[parseSquare("h1")])
        // Castling moves the h1 rook to f1 and removes both of white's rights.
        assertEquals("kq", castled.castling)
        // Moving the h1 rook removes only K.
        assertEquals("Qkq", play("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1", "h1h2").castling)
        // A black king move removes both k and q.
        assertEquals("KQ", play("r3k2r/8/8/8/8/8/8/R3K2R b KQkq - 0 1", "e8e7").castling)
    }

    @Test
    fun enPassantOnlyRightAfterTheDoubleStepAndRemovesThePassedPawn() {
        val afterDouble = play("4k3/3p4/8/4P3/8/8/8/4K3 b - - 0 1", "d7d5")
        // Right after d7d5 the pawn on e5 has exactly one capture to d6, flagged as en passant.
        val capture = BoardUtils.legalMoves(afterDouble).single { it.uci() == "e5d6" }
        assertTrue(capture.enPassant)
        val taken = BoardUtils.applyMove(afterDouble, capture)
        // The captured pawn is taken from d5, not from the destination d6.
        assertNull(taken.squares[parseSquare("d5")])
        assertEquals(PieceType.PAWN, taken.squares[parseSquare("d6")]!!.type)
        val later = play("4k3/3p4/8/4P3/8/8/8/4K3 b - - 0 1", "d7d5", "e1e2", "e8e7")
        // After one move by each side the en passant right has expired.
        assertFalse("e5d6" in BoardUtils.legalMoves(later).map { it.uci() })
    }

    @Test
    fun promotionGivesFourChoicesQueenFirst() {
        val board = FenParser.parse("4k3/P7/8/8/8/8/8/4K3 w - - 0 1")
        // The four promotions come in the order queen, rook, bishop, knight.
        assertEquals(listOf("a7a8q", "a7a8r", "a7a8b", "a7a8n"), BoardUtils.movesFrom(board, parseSquare("a7")).map { it.uci() })
        val knight = BoardUtils.applyMove(board, UciParser.parse("a7a8n"))
        assertEquals(PieceType.KNIGHT, knight.squares[parseSquare("a8")]!!.type)
        // A move from the other device keeps its piece; without one, the queen.
        assertEquals(PieceType.KNIGHT, ChessGameViewModel.findMoveByUci(board, "a7a8n").promotion)
        // A UCI move with no piece suffix promotes to a queen.
        assertEquals(PieceType.QUEEN, ChessGameViewModel.findMoveByUci(board, "a7a8").promotion)
    }

    @Test
    fun checkmateHasNoMovesInCheckAndStalemateNoMovesOutOfCheck() {
        // The position after f3, e5, g4, Qh4: white is mated.
        val mate = FenParser.parse("rnb1kbnr/pppp1ppp/8/4p3/6Pq/5P2/PPPPP2P/RNBQKBNR w KQkq - 1 3")
        assertTrue(BoardUtils.legalMoves(mate).isEmpty())
        assertTrue(BoardUtils.isInCheck(mate, Color.WHITE))
        // Black's king on h8 has no move and is not in check.
        val stalemate = FenParser.parse("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1")
        assertTrue(BoardUtils.legalMoves(stalemate).isEmpty())
        assertFalse(BoardUtils.isInCheck(stalemate, Color.BLACK))
    }

    @Test
    fun fenRoundTripKeepsCastlingAndEnPassant() {
        val fen = "r3k2r/8/8/3pP3/8/8/8/R3K2R w Kq d6 0 2"
        assertEquals(fen, FenParser.parse(fen).toFen())
        // After e2e4 the en passant field is "-"; no black pawn stands next to e4.
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq - 0 1", play(FenParser.START, "e2e4").toFen())
    }

    @Test
    fun gameStateCopyChangesExactlyTheFieldsOfItsClearedBits() {
        val source = GameState(mode = GameMode.VS_PLAYER_NETWORK, chatVersion = 3, safetyNumber = "ab")
        // As timeOut writes it: status (bit 4) and the timed-out side (bit 19); a set bit ignores its argument.
        val copy = GameState.copy(source, null, null, null, null, GameStatus.TIMEOUT, false, 0, false, false, false,
            null, false, null, Color.BLACK, Color.WHITE, null, false, null, null, null, null, null, 0, false, false,
            null, false, false, null, -524305, 63)
        // -524305 has every bit set except bits 4 and 19, and 63 sets every bit of the second
        // mask, so every other argument, such as the Color.WHITE passed, is ignored.
        assertEquals(source.copy(status = GameStatus.TIMEOUT, timedOutSide = Color.BLACK), copy)
        // A cleared bit without an argument (34, the opponent's timeout) raises its flag.
        val timedOut = GameState.copy(source, null, null, null, null, GameStatus.ONGOING, false, 0, false, false, false,
            null, false, null, null, null, null, false, null, null, null, null, null, 0, false, false, null, false, false,
            null, -17, 59)
        // The flag makes the effective status TIMEOUT although the stored status stays ONGOING.
        assertEquals(GameStatus.TIMEOUT, timedOut.effectiveStatus())
    }
}

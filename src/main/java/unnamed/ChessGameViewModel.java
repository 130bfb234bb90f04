/*
 * Keeps one observable GameState and runs four kinds of game on it: against the AI, puzzles, two
 * players on one device, and network games. AI games are saved to row 1 of the saved_game table
 * after each move and restored by the constructor. A tap goes through selectSquare, then promote
 * if a pawn must choose a piece, then applyMove; applyMove works out the new status, adjusts the
 * clock and then, by mode, saves the game and starts the AI, checks the puzzle solution, or sends
 * the move. Network messages enter handleMessage: a ProfileMessage checks the peer's key and
 * derives the SecureChannel, and an AuthMessage is verified, decrypted and handled again. Nothing
 * is sent until connect has set a connection and the profile exchange has set a channel.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelKt;

import com.example.chessapp.R;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.NoWhenBranchMatchedException;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;

// Holds the game state and runs local, AI, puzzle and network games.
public final class ChessGameViewModel extends ViewModel {
    /**
     * Marker meaning the opponent has not yet reported a clock. While it is set, the first
     * reported time is only checked against the starting time plus one minute. connect and
     * startNetworkGame set it again.
     */
    private static final long OPPONENT_CLOCK_UNKNOWN = Long.MAX_VALUE;

    /**
     * The running clock. startClock replaces it and cancelClocks sets it to null, so every reader
     * checks it for null first.
     */
    public GameClock clock;
    /**
     * Coroutine that runs ClockTask for the current clock. cancelClocks cancels it and sets it to
     * null.
     */
    public Job clockJob;
    /**
     * Transport of the network game, set by connect. While it is null, sendMessage returns false
     * without sending anything.
     */
    public Connection connection;
    /**
     * Time control and starting colour of the last local game, stored as a pair by startLocalGame.
     */
    public ValuePair localGameSetup;
    public boolean resultSent;
    /**
     * Pending AI move. playAiMoveIfTurn starts a new one only when this is null or no longer
     * active, so at most one AI search runs at a time.
     */
    public Job aiMoveJob;
    /**
     * Copied into the puzzle state by startPuzzle.
     */
    public boolean drawsAllowed;
    public Context context;
    /**
     * Holds the pinned identity keys in its prefs, keyed "pk:" plus the player id. A profile is
     * refused while this is null.
     */
    public TrustStore keyStore;
    /**
     * Time control of the network game. The guest replaces it with the host's values from the
     * profile, and startNetworkGame uses TimeControl.DEFAULT when it is null.
     */
    public TimeControl timeControl;
    /**
     * Decides whether connect calls host or join, and which prefix ("H" or "G") signs outgoing
     * envelopes. Only the guest takes the room id and time control from the peer's profile.
     */
    public boolean isHost;
    /**
     * Listener job returned by conn.listen. It is cancelled before each new connect and in
     * onCleared.
     */
    public Job connectJob;
    /**
     * Watches the current connection. It is stopped and replaced on each connect and stopped in
     * onCleared.
     */
    public HeartbeatMonitor heartbeat;
    /**
     * Coroutine running HandshakeFlow for the current connection. A newer connect cancels it.
     */
    public Job handshakeJob;
    /**
     * Guard for reportResult, so one network game changes the rating once. connect and
     * startNetworkGame set it back to false.
     */
    public boolean resultReported;
    /**
     * Cancelled and set to null when a move arrives, a network game starts, the game times out or
     * a clock is started.
     */
    public Job timerJob;
    /**
     * Cancelled when the profile exchange switches the session to PLAYING, on connect, and in
     * onCleared.
     */
    public Job opponentTimerJob;
    /**
     * Pair of a Job and a Connection. connect cancels the job and closes the connection before it
     * uses a new one.
     */
    public ValuePair pendingOffer;
    /**
     * Encryption and signing state for the network session. It is null until a valid profile has
     * been processed. Without it sendMessage refuses to send and every AuthMessage is dropped.
     */
    public SecureChannel channel;
    /**
     * EC P-256 key pair made by each connect and used to derive the shared secret. If it is null,
     * no channel can be formed.
     */
    public KeyPair keyPair;
    /**
     * Raised by each connect. Profile handling compares the value before and after key derivation
     * and throws away a channel made for a connection that has since been replaced.
     */
    public int sessionId;
    /**
     * BLE and net addresses, as first and second, from OfferMessages that arrived before the
     * opponent was known. The next profile uses them and clears the field.
     */
    public ValuePair pendingAddresses;
    /**
     * Count of moves exchanged in the network game. An incoming move must carry exactly this
     * number plus one. An outgoing move raises the count before it is sent, so the first move sent
     * carries 1.
     */
    public int moveNumber;
    /**
     * Room of the network game. An empty string means the room is not known yet. The host gets a
     * random UUID in connect; the guest takes the first non-empty id seen in a profile or move.
     */
    public String roomId = "";
    /**
     * Upper limit on the length of a chat sender name.
     */
    public final int maxTextLength = 8000;
    /**
     * Upper limit on the length of chat text and of each offered address.
     */
    public final int maxPayloadLength = 400000;
    // The opponent's last reported clock, used to reject implausible times.
    public long opponentClockMs = OPPONENT_CLOCK_UNKNOWN;
    /**
     * Slack added to the allowed opponent clock. A claim that our own flag fell is also accepted
     * when our clock shows this much or less.
     */
    public final long clockToleranceMs = 2000L;
    public final long networkTimeoutMs = 20000L;
    public final long pingIntervalMs = 4000L;
    public final long moveDelayMs = 700L;
    /**
     * Single source of the game state. Every change replaces the value with a new GameState,
     * usually made by GameState.copy from the current value.
     */
    public final ObservableState<GameState> gameState = new ObservableState<>(new GameState(null, null, null, false, null, null,
            false, null, false, null, null, null, -1, 63));
    /**
     * The same observable as gameState, exposed as a raw type.
     */
    public final ObservableState uiState = gameState;
    /**
     * Position keys used to detect repetition, each one the board's FEN passed twice through
     * Strings.dropLastToken. Each game start clears it and adds the starting key, and applyMove
     * adds one key per move.
     */
    public final ArrayList<String> positionHistory = new ArrayList<>();
    /**
     * Difficulty, colour and time control of the current AI game. Its time control gives the
     * values written to the saved row and the increment handed to the AI.
     */
    public AiSession aiSession;

    /**
     * Restores a saved AI game when the helper exists and row 1 is present; otherwise the state
     * stays as the field initialiser made it. The flow is: read the row, map the difficulty, parse
     * the FEN, set the state and the AI session, add the first history key, then start the clock
     * with the saved times and leave it stopped.
     */
    public ChessGameViewModel() throws IOException {
        // Pick up a saved game against the AI.
        SQLiteOpenHelper helper = ChessDatabase.helper;
        SavedGame saved = null;
        if (helper != null) {
            // A null database is treated like a missing save, so a fresh install with no table yet
            // just starts with no game.
            SQLiteDatabase db = helper.getReadableDatabase();
            if (db != null) {
                // Only row 1 is ever written or deleted in this class, so at most one saved game
                // exists. try-with-resources closes the cursor on every path.
                try (Cursor cursor = db.query("saved_game", null, "id = 1", null, null, null, null)) {
                    if (cursor.moveToFirst()) {
                        saved = new SavedGame(
                                Objects.requireNonNull(cursor.getString(cursor.getColumnIndexOrThrow("fen"))),
                                cursor.getInt(cursor.getColumnIndexOrThrow("my_color_white")) == 1,
                                Objects.requireNonNull(cursor.getString(cursor.getColumnIndexOrThrow("difficulty"))),
                                cursor.getInt(cursor.getColumnIndexOrThrow("initial_seconds")),
                                cursor.getInt(cursor.getColumnIndexOrThrow("increment_seconds")),
                                cursor.getLong(cursor.getColumnIndexOrThrow("white_ms")),
                                cursor.getLong(cursor.getColumnIndexOrThrow("black_ms"))
                        );
                    }
                }
            }
        }
        // No saved game: the view model keeps its initial state and no clock is started.
        if (saved == null) return;
        int incrementSeconds = saved.incrementSeconds;
        int initialSeconds = saved.initialSeconds;
        Difficulty found = null;
        // Looks up the saved difficulty by its enum name with BoardUtils.sameText and stops at the
        // first match.
        Iterator<Difficulty> entries = Difficulty.getEntries().iterator();
        while (entries.hasNext()) {
            Difficulty entry = entries.next();
            if (BoardUtils.sameText(entry.name(), saved.difficulty)) {
                found = entry;
                break;
            }
        }
        // A saved name that matches no entry falls back to MEDIUM, so a renamed or removed
        // difficulty still restores.
        Difficulty difficulty = found == null ? Difficulty.MEDIUM : found;
        Color myColor = saved.myColorWhite ? Color.WHITE : Color.BLACK;
        // The board, including the side to move, comes from the saved FEN alone. No move list is
        // kept, so boardHistory starts empty after a restore.
        Board board = FenParser.parse(saved.fen);
        gameState.update(null, new GameState(board, myColor, GameMode.VS_AI, true, difficulty,
                        null, false, null, false,
                        null, null, null, -482, 63
        ));
        aiSession = new AiSession(difficulty, myColor, new TimeControl(initialSeconds, incrementSeconds, ""));
        // Only the restored position enters positionHistory, so repetitions are counted from this
        // point on.
        positionHistory.add(Strings.dropLastToken(Strings.dropLastToken(board.toFen())));
        // startClock keeps only saved times that are 0 or more. A -1 written when no clock reading
        // was available leaves that side at the time control's starting value.
        startClock(new TimeControl(initialSeconds, incrementSeconds, ""),
                board.sideToMove, saved.whiteMs, saved.blackMs
        );

        // Keep the restored clock paused until the player moves.
        GameClock gameClock = clock;
        if (gameClock != null) {
            // The tick job is cancelled and runningSide is cleared, so start() is called with no
            // running side. applyMove later switches the clock to the side to move.
            Job tick = gameClock.tickJob;
            if (tick != null) tick.cancel(null);
            gameClock.sync();
            gameClock.runningSide = null;
            gameClock.start();
        }
    }

    /**
     * The from and to squares are compared, and the promotion piece when the UCI names one. Without
     * it, the first matching legal move in list order (the queen) is returned. Null means no legal
     * move matches.
     */
    public static Move findMoveByUci(Board board, String uci) {
        // The parsed move is only used for its from, to and promotion fields, and it is compared
        // against freshly generated legal moves. A UCI string for a move that is off turn or
        // illegal therefore yields null.
        Move parsed = UciParser.parse(uci);
        ArrayList<Move> moves = BoardUtils.legalMoves(board);
        int size = moves.size();
        for (int i = 0; i < size; i++) {
            Move candidate = moves.get(i);
            if (candidate.from == parsed.from && candidate.to == parsed.to
                    && (parsed.promotion == null || candidate.promotion == parsed.promotion)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Passing -1 for both times tells startClock to keep the time control's starting values, and
     * White's clock is the one switched on.
     */
    public static void startNewGameClock(ChessGameViewModel viewModel, TimeControl timeControl) {
        viewModel.startClock(timeControl,
                Color.WHITE,
                -1L,
                -1L
        );
    }

    @Override
    public final void onCleared() {
        // Teardown order: stop the jobs that could still change state or send (AI, opponent timer,
        // timer, pending offer), then the clock. Next the keys and channel are dropped, which
        // makes sendMessage refuse. Then the heartbeat, listener and handshake are stopped, and
        // the connection is closed last.
        Job aiJob = aiMoveJob;
        if (aiJob != null) aiJob.cancel(null);
        Job opponentJob = opponentTimerJob;
        if (opponentJob != null) opponentJob.cancel(null);
        Job timer = timerJob;
        if (timer != null) timer.cancel(null);
        ValuePair offer = pendingOffer;
        if (offer != null) {
            Job offerJob = (Job) offer.first;
            if (offerJob != null) offerJob.cancel(null);
        }
        pendingOffer = null;
        GameClock clockRef = clock;
        if (clockRef != null) clockRef.stop();
        keyPair = null;
        channel = null;
        HeartbeatMonitor heartbeatRef = heartbeat;
        if (heartbeatRef != null) heartbeatRef.stop();
        heartbeat = null;
        Job connectRef = connectJob;
        if (connectRef != null) connectRef.cancel(null);
        connectJob = null;
        Job handshake = handshakeJob;
        if (handshake != null) handshake.cancel(null);
        handshakeJob = null;
        Connection connectionRef = connection;
        if (connectionRef != null) connectionRef.close();
    }

    /**
     * Answers an invite by moving both players to a new random room. The accept is sent in the
     * current room, and the new room id travels inside it.
     */
    public final void acceptInvite() {
        String newRoomId = UUID.randomUUID().toString();
        // If sending fails (no connection, no channel, or encryption failed), nothing changes
        // locally.
        if (!sendMessage(new ActionMessage("accept", this.roomId, newRoomId)))
            return;
        // Colours swap for the rematch: we start as White only if we were Black. The peer's
        // "accept" branch in handleMessage uses the mirror test, so the two sides end up with
        // opposite colours.
        startNetworkGame(newRoomId, gameState.getValue().playerColor == Color.BLACK);
    }

    // Applies the rating change once per game.
    public final void reportResult(final double score) {
        if (resultReported) return;
        resultReported = true;
        Opponent opponent = gameState.getValue().opponent;
        // When no opponent is known, the rating change is worked out against 1200.
        Ratings.update(score, opponent != null ? opponent.rating : 1200);
    }

    /**
     * An empty room on the message, or no room of our own yet, matches anything; otherwise the ids
     * must be equal by BoardUtils.sameText. For example, "" matches any room, and "r1" matches
     * only "r1".
     */
    public final boolean matchesRoom(final String message) {
        return message.length() == 0 || roomId.length() == 0 || BoardUtils.sameText(message, roomId);
    }

    /**
     * Stops any pending AI move and sets the job to null, so playAiMoveIfTurn may start a new one.
     * The state is rewritten only when timeoutPending is set.
     */
    public final void cancelPendingTimeout() {
        Job job = aiMoveJob;
        if (job != null) job.cancel(null);
        aiMoveJob = null;
        if (gameState.getValue().timeoutPending)
            gameState.update(null, GameState.copy(gameState.getValue(), null, null,
                    null, null, null, false, 0, false, false, false, null,
                    false, null, null, null, null, false, null,
                    null, null, null, null, 0, false, false, null,
                    false, false, null,
                    -513, 63));
    }

    public final void clearDrawOffer() {
        gameState.update(null, GameState.copy(gameState.getValue(), null, null,
                null, null, null, false, 0, false, false, false, null,
                false, null, null, null, null, false, null,
                null, null, null, null, 0, false, false, null,
                false, false, null,
                -268435457, 63));
    }

    /**
     * Finishes a pawn move that stopped at the promotion choice. selectSquare recorded the from
     * and to squares in pendingMove, and only the chosen piece is added here.
     */
    public final void promote(final PieceType piece) {
        GameState state = gameState.getValue();
        PendingMove pending = state.pendingMove;
        if (pending != null) {
            Move move = null;
            // Moves are generated again from the pending source square, and the first one that
            // lands on the pending target with the chosen piece is taken.
            ArrayList<Move> moves = BoardUtils.movesFrom(state.board, pending.from);
            int size = moves.size();
            for (int i = 0; i < size; i++) {
                Move next = moves.get(i);
                if (next.to == pending.to && next.promotion == piece) {
                    move = next;
                    break;
                }
            }
            // The pending choice is cleared before the move is played, even when no move matched,
            // so the board is never left waiting for a choice.
            gameState.update(null, GameState.copy(state, null,
                    null, null, null, null, false, 0, false, false, false, null,
                    false, null, null, null, null, false, null,
                    null, null, null, null, 0, false, false, null,
                    false, false, null,
                    -268435457, 63));
            // true marks a move made on this device; in a network game applyMove sends only such
            // moves.
            if (move != null) applyMove(move, true);
        }
    }

    /**
     * Ends the game on time for lostSide. notify is true when this device saw the flag fall and
     * must tell the peer. It is false when the peer's FlagMessage reported it.
     */
    public final void timeOut(final Color lostSide,
                              final boolean notify) {
        GameState state = gameState.getValue();
        // A game that has already ended is left alone, so a second flag or a late report changes
        // nothing.
        if (state.status != GameStatus.ONGOING) return;
        Job job = timerJob;
        if (job != null) job.cancel(null);
        timerJob = null;
        GameClock clockRef = clock;
        if (clockRef != null) clockRef.stop();
        // Status becomes TIMEOUT and lostSide is recorded. The clock was stopped just before, so
        // it cannot tick on after the result.
        gameState.update(null, GameState.copy(state, null, null, null, null,
                GameStatus.TIMEOUT, false, 0, false, false, false, null, false, null,
                lostSide,
                null, null, false, null, null, null, null, null, 0, false, false, null, false, false, null,
                -524305, 63));
        // Tell the other side when we spotted the flag ourselves.
        if (notify) sendMessage(new FlagMessage(roomId, lostSide == Color.WHITE));
        // The score is from the player's side. For example, if the player is White and White's
        // flag fell, the score is 0.0; if Black's fell, it is 1.0.
        double score = lostSide == state.playerColor ? 0.0 : 1.0;
        // As at the end by mate: an AI game counts in the stats and is no longer restored; a local
        // game or a puzzle changes no rating.
        if (state.mode == GameMode.VS_AI) {
            if (score > 0) Stats.recordWin(); else Stats.recordLoss();
            Ratings.update(score, Ratings.ratingFor(state.difficulty));
            SQLiteOpenHelper helper = ChessDatabase.helper;
            // Deleting row 1 stops the finished game from being restored at the next start.
            if (helper != null) helper.getWritableDatabase().delete("saved_game", "id = 1", null);
        } else if (state.mode == GameMode.VS_PLAYER_NETWORK) {
            // In a network game the rating is changed through reportResult, so it cannot be
            // applied twice.
            reportResult(score);
        }
    }

    /**
     * Stops the tick coroutine and the clock, then sets clock to null. Code that reads clock later
     * then skips increments and readings until startClock creates a new one.
     */
    public final void cancelClocks() {
        Job job = clockJob;
        if (job != null) job.cancel(null);
        clockJob = null;
        GameClock clockRef = clock;
        if (clockRef != null) clockRef.stop();
        clock = null;
    }

    /**
     * Dispatches one decoded message by its type. Network traffic arrives here first with
     * fromSecure false, and decrypted AuthMessage contents come back with fromSecure true.
     */
    public final void handleMessage(Message message, boolean fromSecure) throws NoSuchAlgorithmException {
        // Before the secure channel exists only profile, ping and authenticated envelopes are accepted.
        if (!fromSecure) {
            boolean isPing = message instanceof PingMessage;
            boolean isProfile = message instanceof ProfileMessage;
            boolean isAuth = message instanceof AuthMessage;
            // Any other type that arrives outside an authenticated envelope is logged and dropped
            // before any state is touched.
            if (!isAuth && !isProfile && !isPing) {
                AppLog.log("GAME", "Сообщение без подтверждённой личности отклонено: "
                                + message.getClass().getSimpleName());
                return;
            }
        }
        // An opponent move is applied only if the game is ongoing, the room matches, the number is
        // in sequence, it is the opponent's turn and the UCI string is a legal move.
        if (message instanceof MoveMessage moveMessage) {
            GameState state = gameState.getValue();
            if (state.status != GameStatus.ONGOING) return;
            int number = moveMessage.moveNumber;
            String messageRoomId = moveMessage.roomId;
            long opponentMs = moveMessage.clockMs;
            // An empty room id on the move skips the room check. The first non-empty id is adopted
            // when we have none; after that, a different id drops the move.
            if (messageRoomId.length() > 0) {
                if (this.roomId.length() == 0) {
                    this.roomId = messageRoomId;
                } else if (!BoardUtils.sameText(messageRoomId, this.roomId)) {
                    return;
                }
            }
            // Numbers above 0 must be exactly our count plus one. For example, with 4 moves seen,
            // number 5 is applied, 4 or lower is a repeat and is dropped silently, and 7 is logged
            // as a gap and dropped. Numbers of 0 or less skip this check.
            if (number > 0) {
                int last = this.moveNumber;
                if (number != last + 1) {
                    if (number <= last) {
                        return;
                    }
                    AppLog.log("GAME", "Пропущен ход: ожидался №" + (last + 1) + ", пришёл №" + number);
                    return;
                }
            }
            Color opponent = state.playerColor == Color.WHITE ? Color.BLACK : Color.WHITE;
            Board board = state.board;
            // A move that arrives while it is our turn is ignored, so a duplicated or reordered
            // move cannot be played for the wrong side.
            if (board.sideToMove != opponent) return;
            Move move = findMoveByUci(board, moveMessage.uci);
            // An illegal move returns before moveNumber or the clock is changed.
            if (move == null) return;
            // With a positive number the count jumps to it; otherwise it goes up by one.
            this.moveNumber = number <= 0 ? this.moveNumber + 1 : number;
            TimeControl control = this.timeControl;
            // Upper bound on any reported opponent clock: the starting time plus one minute. For
            // example, 300 s gives 360000 ms. With no time control there is no bound and no
            // increment.
            Long opponentCeiling = control != null ? control.initialSeconds * 1000L + 60000L : null;
            long bonus = control != null ? control.incrementSeconds * 1000L : 0L;
            // The limit for this report. Before any report it is the ceiling, or no limit at all
            // without a time control. After a report it is the last accepted time plus the
            // increment plus the tolerance. For example, 120000 + 2000 + 2000 = 124000 ms.
            long limit = this.opponentClockMs == OPPONENT_CLOCK_UNKNOWN
                            ? (opponentCeiling != null ? opponentCeiling : OPPONENT_CLOCK_UNKNOWN)
                            : (this.opponentClockMs + bonus + clockToleranceMs);
            // The reported time is used only if it is 0 or more, within the ceiling and within the
            // limit. Only an accepted time becomes the new baseline for the next limit.
            if (opponentMs >= 0L && (opponentCeiling == null || opponentMs <= opponentCeiling) && opponentMs <= limit) {
                this.opponentClockMs = opponentMs;
                GameClock gameClockRef = this.clock;
                // A paused clock keeps its own values, and the reported time is only remembered as
                // the baseline.
                if (gameClockRef != null && opponentMs >= 0L && !gameClockRef.paused) {
                    gameClockRef.sync();
                    // When the clock marks the opponent as pending, the clock takes the reported
                    // time and restarts its tick measurement from now, so elapsed time is counted
                    // from receipt.
                    if (gameClockRef.pendingSide == opponent && opponentMs > 0L) {
                        gameClockRef.pendingSide = null;
                        if (opponent == Color.WHITE) {
                            gameClockRef.whiteMs = opponentMs;
                        } else {
                            gameClockRef.blackMs = opponentMs;
                        }
                        gameClockRef.lastTickNanos = System.nanoTime();
                        gameClockRef.start();
                    } else {
                        // Otherwise the shown value is corrected only if it is off by 1.5 s or
                        // more. For example, showing 30000 against a report of 28000 differs by
                        // 2000, so the clock is set to 28000; 29000 would be left as it is.
                        long shownMs = opponent == Color.WHITE ? gameClockRef.whiteMs : gameClockRef.blackMs;
                        if (Math.abs(shownMs - opponentMs) >= 1500L) {
                            if (opponent == Color.WHITE) {
                                gameClockRef.whiteMs = opponentMs;
                            } else {
                                gameClockRef.blackMs = opponentMs;
                            }
                            gameClockRef.start();
                        }
                    }
                }
            } else if (opponentMs > 0L) {
                AppLog.log("GAME", "Недопустимое время от соперника отклонено: " + opponentMs);
            }
            Job timerRef = this.timerJob;
            if (timerRef != null) timerRef.cancel(null);
            this.timerJob = null;
            // false stops applyMove from sending the received move back to the peer.
            applyMove(move, false);
        } else if (message instanceof ResignMessage resignMessage) {
            if (!matchesRoom(resignMessage.roomId)) return;
            GameState state = gameState.getValue();
            if (state.status == GameStatus.ONGOING) {
                Color winner = state.playerColor == Color.WHITE ? Color.BLACK : Color.WHITE;
                gameState.update(null, GameState.copy(state, null, null, null, null,
                        GameStatus.RESIGNATION, false, 0, false, false, false, null, false, null, null,
                        winner,
                        null, false, null, null, null, null, null, 0, false, false, null, false, false, null,
                        -1048593, 63));
                reportResult(1.0);
            }
        } else if (message instanceof DrawMessage drawMessage) {
            if (!matchesRoom(drawMessage.roomId)) return;
            GameState state = gameState.getValue();
            if (state.status != GameStatus.ONGOING) return;
            // accepted null means the peer offers a draw, false means the peer declined ours, and
            // true means the peer accepted.
            Boolean accept = drawMessage.accepted;
            if (accept == null) {
                // The opponent offers a draw.
                gameState.update(null, GameState.copy(state,
                                null, null, null, null, null, false, 0, false, false, false, null,
                                false, null, null, null, null, false, null,
                                null, null, null, null, 0, false, true, null,
                                false, false, null, -1, 62));
                return;
            }
            if (!accept.equals(Boolean.TRUE)) {
                if (!accept.equals(Boolean.FALSE)) {
                    throw new NoWhenBranchMatchedException();
                }
                gameState.setValue(GameState.copy(state,
                                null, null, null, null, null, false, 0, false, false, false, null,
                                false, null, null, null, null, false, null,
                                null, null, null, null, 0, false, false, null,
                                false, false, null, Integer.MAX_VALUE, 63));
                return;
            }
            // An acceptance ends the game only if we sent an offer (drawOfferSent, set by
            // proposeDraw). An acceptance we never asked for is ignored.
            if (state.drawOfferSent) {
                gameState.update(null, GameState.copy(state,
                                null, null, null, null, GameStatus.DRAW_AGREEMENT, false, 0, false, false, false, null,
                                false, null, null, null, null, false, null,
                                null, null, null, null, 0, false, false, null,
                                false, false, null, 2147483631, 63));
                reportResult(0.5);
            }
        } else if (message instanceof ChatMessage chatMessage) {
            if (!matchesRoom(chatMessage.roomId)) return;
            String sender = chatMessage.sender;
            if ((sender != null ? sender.length() : 0) <= maxTextLength) {
                String text = chatMessage.text;
                if ((text != null ? text.length() : 0) <= maxPayloadLength) {
                    GameState state = gameState.getValue();
                    long sentAt = System.currentTimeMillis();
                    // The entry is stamped with local receive time and marked as not ours
                    // (sendChat marks its own entries true). chatVersion goes up by one so
                    // observers can see that a message was added.
                    gameState.setValue(GameState.copy(state, null, null, null, null, null, false, 0,
                            false, false, false, null, false, null, null, null, null, false, null, null, null, null,
                            ListUtil.plus(state.chatMessages, new ChatEntry(chatMessage.sender, chatMessage.text, false, sentAt)),
                            state.chatVersion + 1, false, false, null, false, false, null,
                            -1610612737, 63));
                    return;
                }
            }
            AppLog.log("GAME", "Слишком большое сообщение чата отклонено");
        } else if (message instanceof ProfileMessage profileMessage) {
            // The session id is saved before the slow work, so a connect that happens meanwhile
            // can be detected at the check further down.
            int sessionAtStart = this.sessionId;
            if (this.channel != null) {
                AppLog.log("GAME", "Повторный профиль в текущей сессии проигнорирован");
                return;
            }
            int initialSeconds = profileMessage.initialSeconds;
            String profileRoomId = profileMessage.roomId;
            String playerId = profileMessage.playerId;
            String ephemeralKey = profileMessage.ephemeralKey;
            String identityKey = profileMessage.identityKey;
            int version = profileMessage.protocolVersion;
            // Peers whose protocol version is below 5 are refused, and no channel is made.
            if (version < 5) {
                AppLog.log("GAME", "Версия протокола соперника " + version + " < 5 — несовместимо");
                gameState.setValue(GameState.copy(gameState.getValue(), null, null, null, null,
                        null, false, 0, false, false, false, null, false, null, null, null, null, false, null,
                        null, null, null, null, 0, false, false, null, false, false, null,
                        -16777217, 63));
                return;
            }
            TrustStore keyStoreRef = this.keyStore;
            if (keyStoreRef == null) {
                AppLog.log("GAME", "Хранилище ключей не готово — профиль отклонён");
                return;
            }
            // A blank identity key or signature is treated as missing.
            String peerKey = Strings.isBlank(identityKey) ? null : identityKey;
            // The signed payload is rebuilt from the profile's own fields. A change to any of id,
            // name, rating, addresses or ephemeral key makes the check fail.
            String payload = TrustStore.payloadFor(profileMessage.playerId, profileMessage.name,
                        profileMessage.rating, profileMessage.bleAddress,
                        profileMessage.netAddress, ephemeralKey
            );
            String rawSignature = profileMessage.signature;
            String signature = Strings.isBlank(rawSignature) ? null : rawSignature;
            SharedPreferences prefs = keyStoreRef.prefs;
            TrustState trust;
            // A signed profile either fails the check (BAD_SIGNATURE), pins its key on first sight
            // (FIRST_SEEN), matches the pinned key (TRUSTED), or differs from it (IMPERSONATION).
            // An unsigned profile is UNSIGNED for an unknown player id and IMPERSONATION for one
            // that already has a pinned key.
            if (peerKey != null && !Strings.isBlank(peerKey) && signature != null && !Strings.isBlank(signature)) {
                if (!Crypto.verify(peerKey, payload, signature)) {
                    AppLog.log("TRUST", "Подпись не сошлась у ".concat(playerId));
                    trust = TrustState.BAD_SIGNATURE;
                } else {
                    String pinned = prefs.getString("pk:".concat(playerId), null);
                    if (pinned == null) {
                        // The pin is written as soon as the signature checks, before key
                        // agreement. A key seen first is therefore the one later profiles from
                        // that player id must match.
                        prefs.edit().putString("pk:".concat(playerId), peerKey).apply();
                        trust = TrustState.FIRST_SEEN;
                    } else {
                        trust = pinned.equals(peerKey) ? TrustState.TRUSTED : TrustState.IMPERSONATION;
                        if (trust == TrustState.IMPERSONATION) {
                            AppLog.log("TRUST", "Попытка выдать себя за " + playerId + " отклонена");
                        }
                    }
                }
            } else if (prefs.getString("pk:".concat(playerId), null) == null) {
                trust = TrustState.UNSIGNED;
            } else {
                AppLog.log("TRUST", "Неподписанный профиль от известного " + playerId + " — отклонён как подмена");
                trust = TrustState.IMPERSONATION;
            }
            // On first sight, a safety number is shown: the first 16 bytes of the SHA-256 digest
            // of the identity key, each formatted by HexByte and joined with no separator.
            if (trust == TrustState.FIRST_SEEN && !Strings.isBlank(identityKey)) {
                GameState state = gameState.getValue();
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                byte[] digest = sha256.digest(identityKey.getBytes(StandardCharsets.UTF_8));
                String safetyNumber = ListUtil.joinToString(
                                ArrayUtils.take(digest, 16),
                                "", null, null, new HexByte(23, (byte) 0), 30
                        );
                gameState.setValue(GameState.copy(state, null, null, null, null, null,
                                false, 0, false, false, false, null, false,
                                null, null, null, null, false, null,
                                safetyNumber, null, null, null, 0, false, false, null,
                                false, false, null,
                                -67108865, 63));
            }
            // A rejected identity leaves the state marked and returns before key agreement, so
            // channel stays null and nothing can be sent or received.
            if (trust == TrustState.IMPERSONATION || trust == TrustState.BAD_SIGNATURE) {
                gameState.setValue(GameState.copy(gameState.getValue(), null, null, null, null,
                        null, false, 0, false, false, false, null, false, null, null, null, null, false, null,
                        null, null, null, null, 0, false, false, null, false, false, null,
                        -4194305, 63));
                return;
            }
            KeyPair ownKeys = this.keyPair;
            byte[] secret;
            // The shared secret needs both our key pair from connect and the peer's ephemeral key.
            // If either is missing, the channel stays null.
            if (ownKeys != null && !Strings.isBlank(ephemeralKey)) {
                secret = Crypto.deriveSecret(ownKeys, ephemeralKey);
            } else {
                AppLog.log("GAME", "Соперник не поддерживает подтверждение личности (версия " + version + ")");
                secret = null;
            }
            this.channel = secret != null ? new SecureChannel(secret) : null;
            // If connect ran while this profile was being handled, the channel belongs to a
            // dropped connection. It is discarded, and the newer session waits for its own
            // profile.
            if (sessionAtStart != this.sessionId) {
                this.channel = null;
                AppLog.log("GAME", "Профиль обработан после разрыва соединения — отброшен");
                return;
            }
            // Only a guest without a room takes the host's room id from the profile.
            if (!this.isHost && this.roomId.length() == 0 && profileRoomId.length() > 0) {
                this.roomId = profileRoomId;
            }
            // The guest takes the host's time control.
            if (!this.isHost && initialSeconds > 0) {
                this.timeControl = new TimeControl(initialSeconds, profileMessage.incrementSeconds, "");
            }
            // The first time a channel exists in a session, it switches the session to PLAYING,
            // starts a fresh clock with the agreed time control and sends our addresses to the
            // peer.
            if (this.channel != null) {
                SessionState sessionState = gameState.getValue().sessionState;
                if (sessionState != SessionState.PLAYING) {
                    gameState.update(null, GameState.copy(gameState.getValue(), null, null, null, null,
                            null, false, 0, false, false, false, null, false, null, null, null, null, false,
                            SessionState.PLAYING,
                            null, null, null, null, 0, false, false, null, false, false, null,
                            -33554561, 63));
                    Job job = opponentTimerJob;
                    if (job != null) job.cancel(null);
                    opponentTimerJob = null;
                    TimeControl control = this.timeControl;
                    if (control != null) startNewGameClock(this, control);
                    // Share our own addresses with the opponent.
                    Opponent me = Ratings.localPlayer();
                    String myBle = me.bleAddress;
                    if (myBle != null) {
                        // Our BLE address is offered whenever we have one. Our net address is
                        // offered only when the current transport is not Bluetooth.
                        sendMessage(new OfferMessage(myBle, null, this.roomId, 2));
                    }
                    Connection connectionRef = this.connection;
                    if ((connectionRef != null ? connectionRef.getType() : null) != TransportType.BLUETOOTH) {
                        String myNet = me.netAddress;
                        if (myNet != null) {
                            sendMessage(new OfferMessage(null, myNet, this.roomId, 1));
                        }
                    }
                }
            }
            if (version < 5) {
                AppLog.log("GAME", "У соперника версия протокола " + version + ", у нас 5");
            }
            // Records whether this profile came unsigned.
            gameState.setValue(GameState.copy(gameState.getValue(), null,
                            null, null, null, null, false, 0, false, false, false, null,
                            false, null, null, null, null,
                            trust == TrustState.UNSIGNED, null,
                            null, null, null, null, 0, false,
                            false, null, false, false, null, -8388609, 63));
            // Addresses in the profile take priority, and those held from earlier offers fill the
            // gaps. pendingAddresses is cleared either way.
            ValuePair pending = this.pendingAddresses;
            this.pendingAddresses = null;
            String bleAddress = profileMessage.bleAddress;
            if (bleAddress == null) {
                bleAddress = pending != null ? (String) pending.first : null;
            }
            String netAddress = profileMessage.netAddress;
            if (netAddress == null) {
                netAddress = pending != null ? (String) pending.second : null;
            }
            Addresses resolved = OpponentResolver.resolve(playerId, profileMessage.name, profileMessage.rating,
                    bleAddress, netAddress);
            GameState current = gameState.getValue();
            // The opponent is set from the profile, with the addresses as OpponentResolver
            // returned them and verified set to true.
            gameState.setValue(GameState.copy(current, null, null, null, null, null, false, 0, false, false,
                        false, null, false, null, null, null, null, false, null, null, null, null, null, 0,
                        false, false,
                        new Opponent(
                                profileMessage.playerId,
                                profileMessage.name,
                                resolved.bleAddress,
                                resolved.netAddress,
                                profileMessage.rating,
                                true
                        ),
                        false, false, null, -1, 61));
        } else if (message instanceof TimeoutMessage timeoutMessage) {
            if (!matchesRoom(timeoutMessage.roomId)) return;
            GameState state = gameState.getValue();
            if (state.effectiveStatus() == GameStatus.ONGOING && state.sessionState == SessionState.PLAYING) {
                reportResult(1.0);
            }
            Job timerRef = timerJob;
            if (timerRef != null) timerRef.cancel(null);
            gameState.setValue(GameState.copy(gameState.getValue(), null, null, null, null,
                            GameStatus.TIMEOUT, false, 0, false, false, false, null, false, null, null, null,
                            null, false, null, null, null, null, null, 0, false, false, null, false, false, null,
                            -17, 59));
            GameClock clockRef = clock;
            if (clockRef != null) clockRef.stop();
        } else if (message instanceof ActionMessage actionMessage) {
            String action = actionMessage.action;
            String newRoomId = actionMessage.newRoomId;
            String messageRoomId = actionMessage.room;
            if (messageRoomId.length() > 0 && this.roomId.length() > 0 && !BoardUtils.sameText(messageRoomId, this.roomId)) {
                return;
            }
            GameState state = gameState.getValue();
            // While a game is ongoing, invites are ignored unless the state says a response is
            // needed.
            if (state.effectiveStatus() == GameStatus.ONGOING && !state.needsResponse) return;
            switch (action) {
                case "accept" -> {
                    // The accept starts the game only if we had sent an invite and a new room id
                    // came with it. We start as White only if we were Black, the mirror of
                    // acceptInvite.
                    if (state.hasPendingOffer && newRoomId.length() != 0) {
                        this.startNetworkGame(newRoomId, state.localColor() == Color.BLACK);
                    }
                }
                case "offer" -> {
                    // If both sides sent invites at once, only the host calls acceptInvite, so
                    // exactly one accept is sent. Otherwise the incoming invite is recorded for
                    // the player to answer.
                    if (state.hasPendingOffer) {
                        if (this.isHost) {
                            this.acceptInvite();
                        }
                    } else {
                        gameState.setValue(GameState.copy(state, null, null,
                                null, null, null, false, 0, false, false, false, null, false,
                                null, null, null, null, false, null, null, null, null, null, 0,
                                false, false, null, false, true, null, -1, 47));
                    }
                }
                case "decline" ->
                        gameState.setValue(GameState.copy(state, null, null,
                                null, null, null, false, 0, false, false, false, null, false,
                                null, null, null, null, false, null, null, null, null, null, 0,
                                false, false, null, false, false, null, -1, 39));
                default -> {
                }
            }
        } else if (message instanceof AuthMessage authMessage) {
            SecureChannel channelRef = this.channel;
            if (channelRef == null) {
                AppLog.log("GAME", "Обёртка до установления доверия отклонена");
                return;
            }
            // The tag is checked with the peer's prefix: the host expects "G" and the guest "H",
            // the reverse of what sendMessage signs. An envelope carrying our own prefix therefore
            // does not verify here.
            String peerPrefix = this.isHost ? "G" : "H";
            String encrypted = authMessage.encrypted;
            int counter = authMessage.counter;
            String bodySigned = peerPrefix + "|" + counter + "|" + encrypted;
            String tag = authMessage.tag;
            boolean valid = false;
            if (tag != null) {
                String expected = channelRef.sign(bodySigned);
                // Tags of different length are rejected before the loop. The loop then goes
                // through every character, so the time it takes does not depend on where the first
                // difference is.
                if (expected != null && expected.length() == tag.length()) {
                    // Constant-time comparison of the tags.
                    int diff = 0;
                    for (int k = 0; k < expected.length(); k++) {
                        diff |= expected.charAt(k) ^ tag.charAt(k);
                    }
                    valid = diff == 0;
                }
            }
            // A bad tag marks the state and drops the envelope before the counter window is
            // touched.
            if (!valid) {
                AppLog.log("GAME", "Сообщение с неверной меткой подлинности отклонено");
                gameState.setValue(GameState.copy(gameState.getValue(),
                                null, null, null, null, null, false, 0, false, false, false, null,
                                false, null, null, null, null, false, null,
                                null, null, null, null, 0, false, false, null,
                                false, false, null, -4194305, 63));
                return;
            }
            // Replay protection: counters within 256 of the highest one are remembered.
            TreeSet<Integer> counters = channelRef.seenCounters;
            boolean accepted;
            // Example with the highest counter at 1000. 1001 is accepted, becomes the highest, and
            // every remembered counter below 745 is pruned. 900 is accepted once, because 900 is
            // at least 744 and add returns true, but a second copy fails add. 700 is rejected
            // because it is below the window. Counters of 0 or less are always rejected.
            if (counter > 0) {
                int highest = channelRef.highestReceived;
                if (counter > highest) {
                    channelRef.highestReceived = counter;
                    counters.add(counter);
                    while (!counters.isEmpty() && counters.first() < channelRef.highestReceived - 256) {
                        counters.pollFirst();
                    }
                    accepted = true;
                } else {
                    accepted = counter >= highest - 256 && counters.add(counter);
                }
            } else {
                accepted = false;
            }
            if (!accepted) {
                AppLog.log("GAME", "Повтор сообщения №" + counter + " отклонён");
                return;
            }
            String plainText;
            try {
                // The payload is the Base64 of a 12-byte nonce followed by the AES-GCM ciphertext
                // and tag. Input of 12 bytes or fewer, bad Base64 or a failed GCM check all give
                // null.
                byte[] raw = Base64.decode(encrypted, Base64.NO_WRAP);
                if (raw.length > 12) {
                    byte[] iv = ArrayUtils.copyOfRange(0, 12, raw);
                    byte[] sealed = ArrayUtils.copyOfRange(12, raw.length, raw);
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    byte[] key = channelRef.aesKey.getValue();
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
                    plainText = new String(cipher.doFinal(sealed), StandardCharsets.UTF_8);
                } else {
                    plainText = null;
                }
            } catch (Exception e) {
                plainText = null;
            }
            if (plainText == null) {
                AppLog.log("GAME", "Не удалось расшифровать сообщение — отброшено");
                return;
            }
            try {
                // Handled again with fromSecure true, so every message type is allowed. Any
                // throwable from decoding or handling goes to CrashReporter and is not passed to
                // the caller.
                handleMessage(MessageCodec.decode(plainText), true);
            } catch (Throwable e) {
                CrashReporter.report(e);
            }
        } else if (message instanceof OfferMessage offerMessage) {
            if (!matchesRoom(offerMessage.roomId)) return;
            String offeredBle = offerMessage.bleAddress;
            // An address that is null or longer than maxPayloadLength is discarded. If neither
            // address survives, the offer is ignored.
            if (offeredBle == null || offeredBle.length() > maxPayloadLength) offeredBle = null;
            String offeredNet = offerMessage.netAddress;
            if (offeredNet == null || offeredNet.length() > maxPayloadLength) offeredNet = null;
            if (offeredBle == null && offeredNet == null) return;
            Opponent opponent = gameState.getValue().opponent;
            // No opponent yet: the addresses are held until the profile arrives, and a new value
            // replaces the held one for the same kind of address.
            if (opponent == null) {
                // The profile has not arrived yet; keep the addresses for it.
                ValuePair pending = this.pendingAddresses;
                if (offeredBle == null) {
                    offeredBle = pending != null ? (String) pending.first : null;
                }
                String pendingNet = offeredNet == null ? (pending != null ? (String) pending.second : null) : offeredNet;
                this.pendingAddresses = new ValuePair(offeredBle, pendingNet);
                return;
            }
            // With a known opponent, the offered addresses pass through OpponentResolver. The new
            // Opponent keeps the earlier verified flag.
            Addresses suggested = OpponentResolver.resolve(
                    opponent.playerId, opponent.name,
                    opponent.rating, offeredBle, offeredNet
            );
            GameState current = gameState.getValue();
            gameState.setValue(GameState.copy(current, null, null, null, null, null, false, 0, false, false,
                        false, null, false, null, null, null, null, false, null, null, null, null, null, 0,
                        false, false,
                        new Opponent(
                                    opponent.playerId,
                                    opponent.name,
                                    suggested.bleAddress,
                                    suggested.netAddress,
                                    opponent.rating, opponent.verified
                            ),
                        false, false, null, -1, 61));
        } else if (message instanceof PingMessage) {
            return;
        } else if (message instanceof FlagMessage flag) {
            if (!matchesRoom(flag.roomId)) return;
            GameState state = gameState.getValue();
            if (state.effectiveStatus() != GameStatus.ONGOING) return;
            Color flaggedSide = flag.white ? Color.WHITE : Color.BLACK;
            // A claim that the opponent's flag fell is accepted straight away, without telling the
            // peer again.
            if (flaggedSide != state.localColor()) {
                timeOut(flaggedSide, false);
                return;
            }
            GameClock gameClockRef = clock;
            // Our remaining time stays 0 when there is no clock or reading, and the claim is then
            // accepted.
            long localRemaining = 0L;
            if (gameClockRef != null) {
                ObservableState<ClockReading> readingsState = gameClockRef.readings;
                if (readingsState != null) {
                    ClockReading readings = readingsState.getValue();
                    if (readings != null)
                        localRemaining = state.localColor() == Color.WHITE
                                ? readings.white
                                : readings.black;
                }
            }
            // A claim against us is accepted only when our own clock shows at most
            // clockToleranceMs. For example, 1500 ms left is accepted, while 8000 ms left is
            // logged and refused, and the game goes on.
            if (localRemaining <= clockToleranceMs) {
                timeOut(flaggedSide, false);
                return;
            }
            AppLog.log("GAME", "Отклонено заявление о нашем флаге: по нашим часам осталось " + localRemaining + " мс");
        } else {
            // Any message type not listed above throws.
            throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Plays a move for either side. networkMove is true for moves made on this device
     * (selectSquare, promote) and false for moves received from the peer; only true moves are sent
     * in a network game.
     */
    public final void applyMove(Move move, boolean networkMove) {
        GameState oldState = gameState.getValue();
        Board oldBoard = oldState.board;
        Color oldPlayerColor = oldState.playerColor;
        Color movingSide = oldBoard.sideToMove;
        // The target square is read before the move, and en passant counts separately, because its
        // captured pawn is not on the target square.
        boolean capture = oldBoard.squares[move.to] != null || move.enPassant;
        Board newBoard = BoardUtils.applyMove(oldBoard, move);
        Color nextSide = newBoard.sideToMove;
        // The key is added to history before the status is worked out, so the repetition count
        // includes the new position.
        String position = Strings.dropLastToken(Strings.dropLastToken(newBoard.toFen()));
        positionHistory.add(position);
        boolean noMoves = BoardUtils.legalMoves(newBoard).isEmpty();
        GameStatus newStatus;
        // Order of tests: no legal moves gives mate or stalemate, according to check. Then a
        // halfmove clock of 100 gives the fifty-move draw. Then a third occurrence of the key
        // gives a repetition draw. Then too little material gives a draw.
        if (noMoves) {
            newStatus = BoardUtils.isInCheck(newBoard, nextSide) ? GameStatus.CHECKMATE : GameStatus.STALEMATE;
        } else if (newBoard.halfmoveClock >= 100) {
            newStatus = GameStatus.DRAW_50_MOVES;
        } else {
            int countFolds = 0;
            int size = positionHistory.size();
            for (int k = 0; k < size; k++) {
                String key = positionHistory.get(k);
                if (BoardUtils.sameText(key, position)
                        && ++countFolds < 0) {
                    throw new ArithmeticException("Count overflow has happened.");
                }
            }
            if (countFolds >= 3) {
                newStatus = GameStatus.DRAW_REPETITION;
            } else {
                // Three or fewer pieces without a queen, rook or pawn cannot mate.
                ArrayList<Piece> pieces = ArrayUtils.piecesOf(newBoard.squares);
                // Example: king against king and bishop is 3 pieces with no queen, rook or pawn,
                // so it is a draw. King and knight against king and knight is 4 pieces, so play
                // goes on.
                boolean insufficient = pieces.size() <= 3;
                if (insufficient) {
                    int count = pieces.size();
                    for (int k = 0; k < count; k++) {
                        PieceType type = pieces.get(k).type;
                        if (type == PieceType.QUEEN || type == PieceType.ROOK || type == PieceType.PAWN) {
                            insufficient = false;
                            break;
                        }
                    }
                }
                newStatus = insufficient ? GameStatus.DRAW_MATERIAL : GameStatus.ONGOING;
            }
        }
        if (capture) {
            Sounds.play(R.raw.sfx_capture);
        } else {
            Sounds.play(R.raw.sfx_move);
        }
        // The move appends the new board to boardHistory, clears the selection and legal-move
        // list, and records the move as the last one played.
        ArrayList<Board> boardHistory = ListUtil.plus(oldState.boardHistory, newBoard);
        gameState.update(null, GameState.copy(
                oldState,
                newBoard,
                null,
                Collections.emptyList(),
                boardHistory,
                newStatus,
                false, 0, false, false, false, null, false, null, null, null, null, false, null, null,
                move,
                null, null, 0, false, false, null, false, false, null,
                -134217760, 63));
        // Add the increment for the side that just moved and switch the clock.
        GameClock clockRef = this.clock;
        if (clockRef != null) {
            // The clock is synced before the increment, so the mover's elapsed time is taken off
            // first. For example, with a 2 s increment, White at 59000 ms after moving shows
            // 61000. No increment is added while the clock is paused. The clock then switches to
            // the side now to move.
            clockRef.sync();
            long bonus = clockRef.timeControl.incrementSeconds * 1000L;
            if (!clockRef.paused) {
                if (movingSide == Color.WHITE) {
                    clockRef.whiteMs += bonus;
                } else {
                    clockRef.blackMs += bonus;
                }
            }
            clockRef.setWhiteActive(movingSide == Color.WHITE ? Color.BLACK : Color.WHITE);
        }
        // The cases follow the order of GameMode's constants: 0 holds the AI logic, 1 the puzzle,
        // 2 the local game (no extra work) and 3 the network game. Reordering the enum would send
        // modes to the wrong branch.
        switch (oldState.mode.ordinal()) {
            case 0 -> {
                int aiRating = Ratings.ratingFor(oldState.difficulty);
                // Mate with the opponent to move means the player gave mate. For example, if the
                // player is White and Black is to move, the player wins.
                if (newStatus == GameStatus.CHECKMATE && nextSide != oldPlayerColor) {
                    Stats.recordWin();
                    Ratings.update(1.0, aiRating);
                } else if (newStatus == GameStatus.CHECKMATE) {
                    Stats.recordLoss();
                    Ratings.update(0.0, aiRating);
                } else if (newStatus == GameStatus.STALEMATE
                            || newStatus == GameStatus.DRAW_50_MOVES
                            || newStatus == GameStatus.DRAW_REPETITION
                            || newStatus == GameStatus.DRAW_MATERIAL) {
                    // Any draw counts the game as played and resets the win streak in the stored
                    // prefs, and the rating changes as for a half point.
                    SharedPreferences prefs = Stats.getPreferences();
                    if (prefs != null) {
                        int games = prefs.getInt("games_played_vs_ai", 0);
                        prefs.edit().putInt("games_played_vs_ai", games + 1).putInt("current_streak", 0).apply();
                        Stats.setStreak(0);
                    }
                    Ratings.update(0.5, aiRating);
                }

                // While the game goes on, save it and let the AI move.
                if (newStatus == GameStatus.ONGOING) {
                    GameState afterMove = gameState.getValue();
                    if (afterMove.mode == GameMode.VS_AI && afterMove.status == GameStatus.ONGOING) {
                        String fen = afterMove.board.toFen();
                        boolean playerIsWhite = afterMove.playerColor == Color.WHITE;
                        String difficultyName = afterMove.difficulty.name();
                        AiSession session = aiSession;
                        TimeControl sessionControl;
                        // Without a session or time control, the saved start time is taken from
                        // TimeControl.FALLBACK and the increment from 0.
                        int initialSec = session != null && (sessionControl = session.timeControl) != null
                                ? sessionControl.initialSeconds : TimeControl.FALLBACK.initialSeconds;
                        TimeControl incrementControl;
                        int incSec = session != null && (incrementControl = session.timeControl) != null
                                ? incrementControl.incrementSeconds : 0;
                        GameClock whiteClock = clock;
                        ObservableState<ClockReading> whiteReadings;
                        ClockReading whiteReading;
                        long whiteMs;
                        if (whiteClock != null && (whiteReadings = whiteClock.readings) != null
                                && (whiteReading = whiteReadings.getValue()) != null) {
                            whiteMs = whiteReading.white;
                        } else {
                            // -1 is saved when no clock reading exists; the constructor's
                            // startClock then skips that side.
                            whiteMs = -1L;
                        }
                        long blackMs = -1L;
                        GameClock blackClock = clock;
                        if (blackClock != null) {
                            ObservableState<ClockReading> blackReadings = blackClock.readings;
                            if (blackReadings != null) {
                                ClockReading blackReading = blackReadings.getValue();
                                if (blackReading != null) {
                                    blackMs = blackReading.black;
                                }
                            }
                        }
                        SQLiteOpenHelper helper = ChessDatabase.helper;
                        if (helper != null) {
                            SQLiteDatabase db = helper.getWritableDatabase();
                            if (db != null) {
                                ContentValues values = new ContentValues();
                                values.put("id", 1);
                                values.put("fen", fen);
                                values.put("my_color_white", playerIsWhite ? 1 : 0);
                                values.put("difficulty", difficultyName);
                                values.put("initial_seconds", initialSec);
                                values.put("increment_seconds", incSec);
                                values.put("white_ms", whiteMs);
                                values.put("black_ms", blackMs);
                                // CONFLICT_REPLACE on id 1 overwrites the previous save, so the
                                // table keeps one row.
                                db.insertWithOnConflict("saved_game", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                            }
                        }
                    }
                    playAiMoveIfTurn();
                    return;
                }
                // The game has ended, so the save is deleted and the game is not restored later.
                SQLiteOpenHelper helper = ChessDatabase.helper;
                if (helper != null) {
                    SQLiteDatabase db = helper.getWritableDatabase();
                    if (db != null) {
                        db.delete("saved_game", "id = 1", null);
                    }
                }
            }
            case 1 -> {
                GameState puzzleState = gameState.getValue();
                Puzzle puzzle = puzzleState.puzzle;
                int index = puzzleState.solutionIndex;
                if (puzzle == null) return;
                ArrayList<String> solution = puzzle.solution;
                // The expected move is solution[index]; an index past the end yields null, and any
                // move is then wrong unless it mates on the last move.
                String expected = ListUtil.getOrNull(index, solution);
                String playedUci = move.uci();
                boolean isLast = index == solution.size() - 1;

                // A move counts when it matches the solution, also without its promotion letter.
                int trimmed = playedUci.length() - 1;
                boolean correct = expected != null
                        && (playedUci.equals(expected) || Strings.take(playedUci, trimmed < 0 ? 0 : trimmed).equals(expected));
                // A mate on the last move is accepted even if it differs from the solution.
                boolean playedIntoMate = isLast && newStatus == GameStatus.CHECKMATE;
                // A wrong move marks the attempt as failed. The pre-move board and state are
                // handed to MoveAnimationTask with the attempt's index.
                if (!correct && !playedIntoMate) {
                    gameState.update(null, GameState.copy(puzzleState, null, null, null, null, null,
                            false, 0, false, true, true, null, false, null, null, null, null, false, null, null,
                            null, null, null, 0, false, false, null, false, false, null,
                            -40961, 63));
                    int id = puzzle.id;
                    int attemptIndex = puzzleState.solutionIndex;
                    Board preMoveBoard = puzzleState.board;
                    BoardUtils.launch(ViewModelKt.getViewModelScope(this), null,
                            new MoveAnimationTask(this, id, attemptIndex, preMoveBoard, oldState, null, 0), 3);
                    return;
                }
                int nextIndex = index + 1;
                // The player's move was the last one in the solution, so the puzzle is marked
                // solved.
                if (nextIndex >= solution.size()) {
                    gameState.update(null, GameState.copy(gameState.getValue(), null, null, null,
                            null, null, false, 0, true, false, false, null, false, null, null, null, null, false,
                            null, null, null, null, null, 0, false, false, null, false, false, null,
                            -77825, 63));
                    return;
                }
                // The opponent's reply is the next solution entry, and shownIndex then points at
                // the player's following move. For example, at index 0 the player plays entry 0,
                // the reply is entry 1, and entry 2 is expected next.
                String replyUci = solution.get(nextIndex);
                Move reply = findMoveByUci(gameState.getValue().board, replyUci);
                GameState current = gameState.getValue();
                int shownIndex = index + 2;
                gameState.update(null, GameState.copy(current, null, null, null, null, null, false,
                        shownIndex, false, false, reply != null, null, false, null, null, null, null, false, null,
                        null, null, null, null, 0, false, false, null, false, false, null,
                        -108545, 63));
                // If the reply is not legal on the current board, no reply is scheduled, and the
                // flag passed just above is false.
                if (reply != null) {
                    int id = puzzle.id;
                    Board replyBoard = gameState.getValue().board;
                    BoardUtils.launch(ViewModelKt.getViewModelScope(this), null,
                            new MoveAnimationTask(this, id, shownIndex, replyBoard, reply, null, 1), 3);
                }
            }
            case 2 -> {
            }
            case 3 -> {
                if (networkMove) {
                    // Our remaining time is read after the increment and clock switch above, so
                    // the peer receives the time including the increment.
                    GameClock sentClock = clock;
                    ObservableState<ClockReading> readingsState;
                    ClockReading readings;
                    long myRemainingMs;
                    if (sentClock != null && (readingsState = sentClock.readings) != null
                            && (readings = readingsState.getValue()) != null) {
                        myRemainingMs = movingSide == Color.WHITE ? readings.white : readings.black;
                    } else {
                        myRemainingMs = 0L;
                    }
                    // The count goes up before sending, so the sent number equals the peer's last
                    // seen number plus one.
                    moveNumber++;
                    sendMessage(new MoveMessage(move.uci(), myRemainingMs, this.roomId, moveNumber));
                }
                // A mate or draw reached by either player's move is reported once through
                // reportResult.
                if (newStatus == GameStatus.CHECKMATE && nextSide != oldPlayerColor) {
                    reportResult(1.0);
                } else if (newStatus == GameStatus.CHECKMATE) {
                    reportResult(0.0);
                } else if (newStatus == GameStatus.STALEMATE
                        || newStatus == GameStatus.DRAW_50_MOVES
                        || newStatus == GameStatus.DRAW_REPETITION
                        || newStatus == GameStatus.DRAW_MATERIAL) {
                    reportResult(0.5);
                }
            }
            // A mode ordinal outside the cases above throws.
            default -> throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Turns a tap into select, deselect, reselect, a promotion prompt or a move. Nothing happens
     * while the game is over or a promotion choice is pending.
     */
    public final void selectSquare(int tappedSquare) {
        GameState state = gameState.getValue();
        Board board = state.board;
        if (state.status != GameStatus.ONGOING || state.pendingMove != null) return;
        GameMode mode = state.mode;
        // A puzzle accepts taps only after it has started and before it is solved.
        if (mode == GameMode.PUZZLE && (!state.puzzleStarted || state.puzzleSolved))
            return;
        boolean myTurn = board.sideToMove == state.playerColor;
        // In AI, network and puzzle games only the player's own side can be moved. A local game
        // lets either side move.
        if ((mode == GameMode.VS_AI || mode == GameMode.VS_PLAYER_NETWORK || mode == GameMode.PUZZLE)
                && !myTurn) {
            return;
        }
        if (mode == GameMode.VS_PLAYER_NETWORK) {
            GameState networkState = gameState.getValue();
            // A network move needs a channel, a connection, a connected state and a playing
            // session; otherwise the tap is ignored, because the move could not be sent.
            if (this.channel == null || this.connection == null || networkState.connectionState != ConnectionState.CONNECTED
                    || networkState.sessionState != SessionState.PLAYING) {
                return;
            }
        }
        Integer selected = state.selectedSquare;
        if (selected != null) {
            int selectedSquare = selected;
            if (selectedSquare == tappedSquare) {
                // Tapping the selected square deselects it.
                gameState.update(null, GameState.copy(state, null, null, Collections.emptyList(), null, null,
                        false, 0, false, false, false, null, false, null, null, null, null, false, null,
                        null, null, null, null, 0, false, false, null, false, false, null,
                        -7, 63));
                return;
            }
            ArrayList<Move> matchingMoves = new ArrayList<>();
            // The candidates come from the legal moves stored when the square was selected, so
            // only moves of the selected piece count.
            for (Move candidate : state.legalMoves) {
                if (candidate.to == tappedSquare) {
                    matchingMoves.add(candidate);
                }
            }
            // A tap on a square the selected piece cannot reach selects that square's piece if it
            // has moves, and clears the selection otherwise.
            if (matchingMoves.isEmpty()) {
                ArrayList<Move> targets = BoardUtils.movesFrom(board, tappedSquare);
                gameState.update(null, GameState.copy(state, null,
                        !targets.isEmpty() ? Integer.valueOf(tappedSquare) : null, targets, null, null,
                        false, 0, false, false, false, null, false, null, null, null, null, false, null,
                        null, null, null, null, 0, false, false, null, false, false, null,
                        -7, 63));
                return;
            }
            // More than one move to the same square can only be a promotion. The choice waits in
            // pendingMove until promote is called.
            if (matchingMoves.size() > 1) {
                // Several moves to one square: ask which piece the pawn promotes to.
                gameState.update(null, GameState.copy(state, null, null, Collections.emptyList(), null, null,
                        false, 0, false, false, false, null, false, null, null, null, null, false, null,
                        null, null, new PendingMove(selected, tappedSquare), null, 0, false, false, null,
                        false, false, null,
                        -268435463, 63));
                return;
            }
            applyMove(ListUtil.first(matchingMoves), true);
            return;
        }
        // With nothing selected, only a square whose piece has legal moves is selected; a tap on
        // any other square changes nothing.
        ArrayList<Move> targets = BoardUtils.movesFrom(board, tappedSquare);
        if (!targets.isEmpty()) {
            Sounds.play(R.raw.sfx_select);
            gameState.update(null, GameState.copy(state, null, tappedSquare, targets, null, null,
                    false, 0, false, false, false, null, false, null, null, null, null, false, null,
                    null, null, null, null, 0, false, false, null, false, false, null,
                    -7, 63));
        }
    }

    /**
     * Answers the peer's draw offer, and only after the reply is sent. want true ends the game as
     * an agreed draw here and reports a half point; false only updates the state.
     */
    public final void offerDraw(final boolean want) {
        GameState state = gameState.getValue();
        if (state.canOfferDraw && state.status == GameStatus.ONGOING && sendMessage(new DrawMessage(want, roomId))) {
            gameState.update(null, want
                    ? GameState.copy(state, null, null, null, null, GameStatus.DRAW_AGREEMENT, false, 0,
                            false, false, false, null, false, null, null, null, null, false, null, null, null, null,
                            null, 0, false, false, null, false, false, null, -17, 62)
                    : GameState.copy(state, null, null, null, null, null, false, 0,
                            false, false, false, null, false, null, null, null, null, false, null, null, null, null,
                            null, 0, false, false, null, false, false, null, -1, 62));
            if (want) {
                reportResult(0.5);
            }
        }
    }

    public final void proposeDraw() {
        GameState state = gameState.getValue();
        // drawOfferSent lets the opponent's accept end the game here too.
        if (state.canOfferDraw && state.status == GameStatus.ONGOING && sendMessage(new DrawMessage(null, roomId))) {
            gameState.update(null, GameState.copy(state, null, null, null, null, null, false, 0,
                    false, false, false, null, false, null, null, null, null, false, null, null, null, null,
                    null, 0, true, false, null, false, false, null, Integer.MAX_VALUE, 63));
        }
    }

    public final void sendInvite() {
        GameState state = gameState.getValue();
        // hasPendingOffer lets the opponent's accept start the new game here too.
        if (state.effectiveStatus() != GameStatus.ONGOING && sendMessage(new ActionMessage("offer", roomId, ""))) {
            gameState.update(null, GameState.copy(state, null, null, null, null, null, false, 0,
                    false, false, false, null, false, null, null, null, null, false, null, null, null, null,
                    null, 0, false, false, null, true, false, null, -1, 55));
        }
    }

    public final void declineInvite() {
        GameState state = gameState.getValue();
        // The decline is recorded locally only if it was actually sent.
        if (sendMessage(new ActionMessage("decline", roomId, ""))) {
            gameState.update(null, GameState.copy(state, null, null, null, null, null, false, 0,
                    false, false, false, null, false, null, null, null, null, false, null, null, null, null,
                    null, 0, false, false, null, false, false, null, -1, 47));
        }
    }

    public final void resign() {
        GameState state = gameState.getValue();
        // Resigning needs an ongoing game and a successful send. The opponent's colour becomes the
        // winner, and a loss is reported.
        if (state.status == GameStatus.ONGOING && sendMessage(new ResignMessage(roomId))) {
            gameState.update(null, GameState.copy(state, null, null, null, null,
                    GameStatus.RESIGNATION, false, 0, false, false, false, null, false, null, null,
                    state.playerColor.other(),
                    null, false, null, null, null, null, null, 0, false, false, null, false, false, null,
                    -1048593, 63));
            reportResult(0.0);
        }
    }

    public final void sendChat(final String text) {
        // The sender is the name this device sends in its profile.
        String name = Ratings.localPlayer().name;
        if (sendMessage(new ChatMessage(roomId, name, text))) {
            GameState state = gameState.getValue();
            // Our own entry is marked true, the opposite of received entries, and uses the same
            // text that was sent.
            gameState.update(null, GameState.copy(state, null, null, null, null, null, false, 0,
                    false, false, false, null, false, null, null, null, null, false, null, null, null,
                    null, ListUtil.plus(state.chatMessages, new ChatEntry(name, text, true, System.currentTimeMillis())),
                    state.chatVersion + 1, false, false, null, false, false, null, -1610612737, 63));
        }
    }

    /**
     * Sends a message inside an authenticated envelope. The message is encrypted with AES-GCM,
     * then the counter is raised, then prefix, counter and ciphertext are signed. It returns
     * false, and sends nothing, when the connection or channel is missing or encryption or signing
     * fails.
     */
    public final boolean sendMessage(Message message) {
        SecureChannel channelRef = channel;
        Connection connectionRef = connection;
        if (connectionRef == null)
            return false;
        if (channelRef == null) {
            AppLog.log("GAME", "Отправка отменена: доверие ещё не установлено");
            return false;
        }
        String plain = message.encode();
        String encrypted = null;
        try {
            // A fresh random 12-byte nonce is prepended to the ciphertext.
            byte[] iv = new byte[12];
            // Each envelope gets a fresh 12-byte nonce from SecureRandom, so the same key is never
            // used twice with the same nonce.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            byte[] key = channelRef.aesKey.getValue();
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            encrypted = Base64.encodeToString(ArrayUtils.concat(iv, sealed), Base64.NO_WRAP);
        } catch (Exception ignored) {
        }
        if (encrypted == null) {
            AppLog.log("GAME", "Отправка отменена: шифрование не удалось");
            return false;
        }
        // The counter is raised even if signing then fails. The receiver's window accepts gaps, so
        // a skipped number does no harm.
        int counter = channelRef.sendCounter + 1;
        channelRef.sendCounter = counter;
        // For example, the host's third envelope is signed over "H|3|" followed by the Base64
        // payload. The guest checks it with the same "H" prefix.
        String sign = channelRef.sign((this.isHost ? "H" : "G") + "|" + counter + "|" + encrypted);
        if (sign == null) {
            AppLog.log("GAME", "Отправка отменена: не удалось подписать сообщение");
            return false;
        }
        connectionRef.send(new AuthMessage(counter, encrypted, sign));
        return true;
    }

    /**
     * Replaces any clock with a new one for timeControl and then makes side the side to move. A
     * time of 0 or more restores that side's remaining milliseconds, and -1 keeps the starting
     * value.
     */
    public final void startClock(final TimeControl timeControl,
                                 final Color side,
                                 long whiteMs,
                                 long blackMs) {
        // The old clock, its coroutine and the timer are stopped first, so two clocks never tick
        // at once.
        cancelClocks();
        Job prev = timerJob;
        if (prev != null) prev.cancel(null);
        timerJob = null;
        GameClock newClock = new GameClock(timeControl, ViewModelKt.getViewModelScope(this));
        clock = newClock;
        clockJob = BoardUtils.launch(ViewModelKt.getViewModelScope(this), null, new ClockTask(newClock, this, null, 17), 3);
        // Restore saved remaining times, if any.
        if ((whiteMs >= 0L || blackMs >= 0L) && !newClock.paused) {
            newClock.sync();
            if (whiteMs >= 0L) newClock.whiteMs = whiteMs;
            if (blackMs >= 0L) newClock.blackMs = blackMs;
            newClock.start();
        }
        newClock.setWhiteActive(side);
    }

    /**
     * Starts a puzzle. Any AI move and any clock are stopped, because puzzles are not timed.
     */
    public final void startPuzzle(final Puzzle puzzle) {
        cancelPendingTimeout();
        cancelClocks();
        positionHistory.clear();
        int puzzleId = puzzle.id;
        SharedPreferences prefs = Stats.getPreferences();
        if (prefs != null) {
            // The puzzle id is saved as the last one played.
            prefs.edit().putInt("last_puzzle_id", puzzleId).apply();
        }
        Board start = FenParser.parse(puzzle.fen);
        // The side to move in the puzzle's FEN becomes the player's colour.
        Color side = start.sideToMove;
        GameState puzzleState = new GameState(start, side,
                GameMode.PUZZLE, true,
                null, puzzle,
                this.drawsAllowed,
                null, false,
                null,
                null,
                null, -19682,
                63
        );
        gameState.update(null, puzzleState);
    }

    /**
     * Starts a new game in room newRoom on the existing connection. start true makes us White.
     */
    public final void startNetworkGame(final String newRoom, final boolean start) {
        GameState state = gameState.getValue();
        TimeControl control = this.timeControl != null ? this.timeControl : TimeControl.DEFAULT;
        this.roomId = newRoom;
        // The per-game guards and counters go back to their starting values, so a rematch accepts
        // move 1 again and reports its own result.
        this.resultReported = false;
        Job clockJobRef = this.timerJob;
        if (clockJobRef != null) clockJobRef.cancel(null);
        this.timerJob = null;
        this.moveNumber = 0;
        this.opponentClockMs = OPPONENT_CLOCK_UNKNOWN;
        this.positionHistory.clear();
        Color ourColor = start ? Color.WHITE : Color.BLACK;
        // The connection state, rejoin flag, session, opponent and transport are carried over from
        // the old state, so the channel and peer stay as they were.
        GameState fresh = new GameState(null, ourColor,
                GameMode.VS_PLAYER_NETWORK,
                true,
                null, null,
                false,
                state.connectionState,
                state.rejoining,
                state.sessionState,
                state.opponent,
                state.transport, -44040417, 29
        );
        gameState.update(null, fresh);
        // The new state's own board gives the first history key, so repetitions are counted from
        // the starting position.
        positionHistory.add(Strings.dropLastToken(Strings.dropLastToken(fresh.board.toFen())));
        startNewGameClock(this, control);
    }

    /**
     * Starts a fresh AI game. The old save is deleted at once, so a restart cannot restore the
     * previous game.
     */
    public final void startAiGame(final Difficulty difficulty,
                                  final Color side,
                                  final TimeControl timeControl,
                                  final boolean withResult) {
        this.resultSent = withResult;
        cancelPendingTimeout();
        positionHistory.clear();
        SQLiteOpenHelper helper = ChessDatabase.helper;
        if (helper != null) {
            SQLiteDatabase db = helper.getWritableDatabase();
            if (db != null) {
                db.delete("saved_game", "id = 1", null);
            }
        }
        this.aiSession = new AiSession(difficulty, side, timeControl);
        GameState aiState = new GameState(null, side,
                GameMode.VS_AI, true,
                difficulty, null,
                false, null, false,
                null, null, null, -481,
                63
        );
        gameState.update(null, aiState);
        // The starting position becomes the first history key, then the clock starts with White to
        // move.
        positionHistory.add(Strings.dropLastToken(Strings.dropLastToken(aiState.board.toFen())));
        startNewGameClock(this, timeControl);

        // When the player takes Black, the AI is asked to make White's first move straight away.
        if (side == Color.BLACK) {
            playAiMoveIfTurn();
        }
    }

    /**
     * Starts a game for two players on one device. startingPlayer is stored as the state's player
     * colour.
     */
    public final void startLocalGame(final TimeControl timeControl, final Color startingPlayer) {
        cancelPendingTimeout();
        this.localGameSetup = new ValuePair(timeControl, startingPlayer);
        this.positionHistory.clear();
        GameState localState = new GameState(null, startingPlayer,
                GameMode.VS_PLAYER_LOCAL, true,
                null, null,
                false, null, false, null, null, null, -225,
                63
        );
        gameState.update(null, localState);
        positionHistory.add(Strings.dropLastToken(Strings.dropLastToken(localState.board.toFen())));
        startNewGameClock(this, timeControl);
    }

    /**
     * Starts a network session on conn. It tears down the previous offer, jobs and clocks, makes
     * new keys, starts a new session and room, then listens, starts the heartbeat, hosts or joins,
     * and starts the handshake. Handling of the profile and of sending depends on the fields set
     * here.
     */
    public final void connect(final Connection conn,
                              final Color myColor,
                              final TimeControl timeControl,
                              final boolean isHost,
                              final String roomId) {
        // A waiting offer's job is cancelled and its own connection closed before the new one is
        // used.
        ValuePair offer = this.pendingOffer;
        if (offer != null) {
            Job offerJob = (Job) offer.first;
            Connection offerConnection = (Connection) offer.second;
            offerJob.cancel(null);
            offerConnection.close();
        }
        this.pendingOffer = null;
        Job job = this.opponentTimerJob;
        if (job != null) job.cancel(null);
        this.opponentTimerJob = null;
        cancelPendingTimeout();
        cancelClocks();
        this.positionHistory.clear();
        this.connection = conn;
        this.timeControl = timeControl;
        this.isHost = isHost;
        // Key generation failure is swallowed. keyPair then stays null, no secret can be derived
        // and the session never gets a channel.
        KeyPair generatedPair = null;
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
            gen.initialize(new ECGenParameterSpec("secp256r1"));
            generatedPair = gen.generateKeyPair();
        } catch (Exception ignored) {
        }
        // May stay null when key generation fails.
        this.keyPair = generatedPair;

        // Raising the session id makes any profile still being handled for the old connection
        // throw away its channel.
        this.sessionId++;
        this.resultReported = false;
        Job clockJobRef = this.timerJob;
        if (clockJobRef != null) clockJobRef.cancel(null);
        this.timerJob = null;
        // The host makes the room id; the guest starts with none and takes one from the host's
        // profile or first move.
        String newRoomId = isHost ? UUID.randomUUID().toString() : "";
        this.roomId = newRoomId;
        this.moveNumber = 0;
        this.opponentClockMs = OPPONENT_CLOCK_UNKNOWN;
        GameState connecting = new GameState(null,
                    myColor,
                    GameMode.VS_PLAYER_NETWORK,
                    false,
                    null, null,
                    false,
                    ConnectionState.CONNECTING, false,
                    null,
                    null,
                    null, -2097377,
                    63
                );
        gameState.update(null, connecting);
        BleConnection bleConnection = Transports.bleConnection;
        // Running BLE and server transports are stopped before the new connection starts
        // listening.
        if (bleConnection != null) bleConnection.stop();
        ServerLoop serverLoop = Transports.serverLoop;
        if (serverLoop != null) serverLoop.stop();
        Job prevJob = this.connectJob;
        if (prevJob != null) prevJob.cancel(null);
        // The message listener is attached before host() or join() is called.
        this.connectJob = conn.listen(new ConnectionHandler(this, 0));

        gameState.update(null, GameState.copy(gameState.getValue(), null, null, null, null, null,
                        false, 0, false, false, false, null, false, null, null, null, null, false, null,
                        null, null, null, null, 0, false, false, null, false, false,
                        conn.getType(), -1, 31));
        HeartbeatMonitor previousHeartbeat = this.heartbeat;
        if (previousHeartbeat != null) previousHeartbeat.stop();
        CoroutineScope viewModelScope = ViewModelKt.getViewModelScope(this);
        HeartbeatMonitor newHeartbeat = new HeartbeatMonitor(viewModelScope, conn);
        // The new monitor gets its start time, last-seen time, listener and watch coroutine here,
        // and then replaces the old one.
        if (newHeartbeat.watchJob == null) {
            newHeartbeat.startedAt = System.currentTimeMillis();
            newHeartbeat.lastSeenAt = newHeartbeat.startedAt;
            newHeartbeat.subscription = conn.listen(new HeartbeatListener(24, newHeartbeat));
            newHeartbeat.watchJob = BoardUtils.launch(viewModelScope, null, new HeartbeatTask(newHeartbeat, null), 3);
        }
        this.heartbeat = newHeartbeat;

        final HandshakeState handshake = new HandshakeState();
        // Addresses held from the previous session are dropped.
        this.pendingAddresses = null;
        if (isHost) {
            conn.host();
        } else {
            conn.join(roomId);
        }
        Job previousHandshake = this.handshakeJob;
        if (previousHandshake != null) previousHandshake.cancel(null);
        // The handshake runs as a coroutine in the view model's scope and replaces any earlier
        // handshake job.
        this.handshakeJob = BoardUtils.launch(ViewModelKt.getViewModelScope(this), null, new HandshakeFlow(conn, this, handshake, null, 9), 3);
    }

    /**
     * Starts one AI move when the game is against the AI, still ongoing and the AI is to move. It
     * is called after the player's moves and when a game starts with the player as Black.
     */
    public final void playAiMoveIfTurn() {
        GameState current = gameState.getValue();
        Board snapshot = current.board;
        if (current.mode == GameMode.VS_AI
                && current.status == GameStatus.ONGOING
                && snapshot.sideToMove != current.playerColor) {
            Job job = this.aiMoveJob;
            // A running search is left alone, so two AI moves are never computed for the same
            // position.
            if (job == null || !job.isActive()) {
                gameState.update(null, GameState.copy(current, null, null, null, null, null,
                        true, 0, false, false, false, null, false, null, null, null, null, false, null,
                        null, null, null, null, 0, false, false, null, false, false, null,
                        -513, 63));
                // The AI gets a copy of the position keys as a set, along with the board and state
                // as they were when the search started.
                Set<String> seen = ListUtil.toSet(positionHistory);
                Color aiColor = snapshot.sideToMove;
                GameClock gameClock = clock;
                ObservableState<ClockReading> readingsState;
                ClockReading readings;
                Long clockMs;
                if (gameClock != null && (readingsState = gameClock.readings) != null
                        && (readings = readingsState.getValue()) != null) {
                    // The AI's own remaining time is passed along. It is null when there is no
                    // clock or no reading, and the increment is given in milliseconds, or 0
                    // without a session.
                    clockMs = aiColor == Color.WHITE ? readings.white : readings.black;
                } else {
                    clockMs = null;
                }
                AiSession session = aiSession;
                TimeControl sessionControl;
                int incrementSeconds = session != null && (sessionControl = session.timeControl) != null
                        ? sessionControl.incrementSeconds : 0;
                long incrementMs = incrementSeconds * 1000L;
                aiMoveJob = BoardUtils.launch(ViewModelKt.getViewModelScope(this), null, new AiMoveTask(
                        this, snapshot, current, seen, clockMs, incrementMs, null), 3
                );
            }
        }
    }
}

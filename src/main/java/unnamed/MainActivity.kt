/*
 * Builds the whole screen in code: an 8×8 board of text views, a status text, an address field, a
 * chat field and a column of buttons. Every tap goes to a ChessGameViewModel. That view model is
 * kept in a ViewModelStore, which is handed from one activity instance to the next across
 * configuration changes. render reads the view model's game state and clock and repaints
 * everything. It runs on each state emission and also every 500 ms. Both of those loops live in a
 * MainScope that onDestroy cancels, and the store is cleared only when the activity is finishing.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import com.example.chessapp.R
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The board, a status text and a button for each of the view model's own calls. */
class MainActivity : Activity() {
    lateinit var viewModel: ChessGameViewModel
    lateinit var status: TextView
    private lateinit var address: EditText
    private lateinit var chat: EditText
    private val squares = arrayOfNulls<TextView>(64)
    private lateinit var store: ViewModelStore
    private val ui = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Process-wide assignments that run again on every creation, including after a rotation.
        ChessDatabase.helper = ChessDatabase(applicationContext)
        Stats.context = applicationContext
        // The view model store lives across a configuration change and is cleared only when finishing.
        store = lastNonConfigurationInstance as? ViewModelStore ?: ViewModelStore()
        // A view model found under "game" is reused as is. Only a new one gets the application
        // context and a TrustStore before it is stored.
        viewModel = store["game"] as? ChessGameViewModel ?: ChessGameViewModel().also {
            it.context = applicationContext
            it.keyStore = TrustStore(applicationContext)
            store.put("game", it)
        }

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        status = TextView(this)
        root.addView(status)
        val board = GridLayout(this).apply { columnCount = 8 }
        for (row in 0..7) for (file in 0..7) {
            // Row 0 is drawn at the top, so the top-left view is square 56 and the bottom-left is
            // square 0. White's first rank therefore sits at the bottom.
            val sq = (7 - row) * 8 + file
            squares[sq] = TextView(this).apply {
                tag = squareName(sq)
                gravity = Gravity.CENTER
                textSize = 22f
                minWidth = 96
                minHeight = 96
                // Each listener captures its own square index and passes it to the view model.
                setOnClickListener { viewModel.selectSquare(sq) }
            }
            board.addView(squares[sq])
        }
        root.addView(board)
        address = EditText(this).apply { hint = "address (host:port or Bluetooth MAC)"; tag = "address" }
        root.addView(address)
        val buttons = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Each button's tag equals its label, and the action is wrapped in a click listener.
        fun button(label: String, action: () -> Unit) = buttons.addView(Button(this).apply {
            text = label
            tag = label
            setOnClickListener { action() }
        })
        // Adds one button per Difficulty entry. The human always plays white with the default time
        // control.
        for (difficulty in Difficulty.entries) {
            button("AI ${difficulty.name}") { viewModel.startAiGame(difficulty, Color.WHITE, TimeControl.DEFAULT, true) }
        }
        button("Local game") { viewModel.startLocalGame(TimeControl.DEFAULT, Color.WHITE) }
        button("Next puzzle") { viewModel.startPuzzle(nextPuzzle()) }
        // Host and Join build the same kind of TCP connection on PORT and differ only in the host
        // flag passed to connect.
        button("Host") { connect(NetworkConnection(viewModel.viewModelScope, PORT), true) }
        button("Join") { connect(NetworkConnection(viewModel.viewModelScope, PORT), false) }
        // Hosting over Bluetooth also needs the advertise permission. Joining needs only the
        // connect permission.
        button("Bluetooth host") { if (bluetoothAllowed(Manifest.permission.BLUETOOTH_ADVERTISE)) connect(BleConnection(applicationContext, viewModel.viewModelScope), true) }
        button("Bluetooth join") { if (bluetoothAllowed()) connect(BleConnection(applicationContext, viewModel.viewModelScope), false) }
        for (piece in listOf(PieceType.QUEEN, PieceType.ROOK, PieceType.BISHOP, PieceType.KNIGHT)) {
            button("Promote ${piece.name}") { viewModel.promote(piece) }
        }
        button("Cancel promotion") { viewModel.clearDrawOffer() }
        button("Accept draw") { viewModel.offerDraw(true) }
        button("Decline draw") { viewModel.offerDraw(false) }
        button("Accept rematch") { viewModel.acceptInvite() }
        button("Offer draw") { viewModel.proposeDraw() }
        button("Offer rematch") { viewModel.sendInvite() }
        button("Decline rematch") { viewModel.declineInvite() }
        button("Resign") { viewModel.resign() }
        chat = EditText(this).apply { hint = "chat"; tag = "chat" }
        buttons.addView(chat)
        button("Send chat") { viewModel.sendChat(chat.text.toString()) }
        root.addView(buttons)
        setContentView(ScrollView(this).apply { addView(root) })

        // The first loop repaints on each state change. The second repaints twice a second so the
        // clock text moves even when the state does not.
        ui.launch { viewModel.gameState.flow.collect { render() } }
        ui.launch {
            while (true) {
                delay(500)
                render()
            }
        }
        // Runs on every creation, including a recreation after a configuration change.
        viewModel.playAiMoveIfTurn()
    }

    /**
     * Hands the store to the next instance, which picks it up through lastNonConfigurationInstance
     * in onCreate.
     */
    override fun onRetainNonConfigurationInstance(): Any = store

    private fun connect(connection: Connection, host: Boolean) {
        // The hosting side plays white and the joining side black. The address is read from the
        // field at the moment of the tap.
        viewModel.connect(connection, if (host) Color.WHITE else Color.BLACK, TimeControl.DEFAULT, host, address.text.toString())
    }

    private fun bluetoothAllowed(vararg also: String): Boolean {
        val permissions = arrayOf(Manifest.permission.BLUETOOTH_CONNECT, *also)
        // Below API 31 there are no runtime Bluetooth permissions, so this returns true at once.
        // Otherwise, if any permission is missing, it asks for them and returns false. The button
        // must then be pressed again after the user grants them.
        if (Build.VERSION.SDK_INT < 31 || permissions.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) return true
        requestPermissions(permissions, 1)
        return false
    }

    /** The puzzle after the last one played, from res/raw/puzzles: "id|fen|solution in UCI". */
    private fun nextPuzzle(): Puzzle {
        // Blank lines are dropped. Each remaining line is split on "|", and the first three parts
        // are used. For example, "12|<fen>|e2e4 e7e5" gives id 12 with the moves [e2e4, e7e5]. A
        // line with fewer than three parts, or a non-numeric id, throws.
        val puzzles = resources.openRawResource(R.raw.puzzles).bufferedReader().readLines().filter { it.isNotBlank() }.map {
            val (id, fen, solution) = it.split("|")
            Puzzle(id.toInt(), fen, ArrayList(solution.split(" ")))
        }
        // Missing preferences or a missing key count as 0, so play starts at the first puzzle
        // whose id is above 0.
        val last = Stats.getPreferences()?.getInt("last_puzzle_id", 0) ?: 0
        // Wraps around to the first puzzle once no id is higher than the last one played. An empty
        // file makes first() throw.
        return puzzles.firstOrNull { it.id > last } ?: puzzles.first()
    }

    fun render() {
        val state = viewModel.gameState.value
        for (sq in 0..63) {
            val piece = state.board.squares[sq]
            squares[sq]!!.apply {
                // Empty squares get blank text.
                text = piece?.letter()?.toString() ?: ""
                // Black pieces are drawn in black, and every other piece in a dark red-brown.
                setTextColor(if (piece?.color == Color.BLACK) 0xFF000000.toInt() else 0xFF7A1F00.toInt())
                // Checked in order: the selected square wins, then any legal destination, then the
                // checkerboard colour. An even row+file sum is dark, so square 0 (bottom-left) is
                // dark.
                setBackgroundColor(when {
                    state.selectedSquare == sq -> 0xFFF6E05E.toInt()
                    state.legalMoves.any { it.to == sq } -> 0xFF9AE6B4.toInt()
                    (sq / 8 + sq % 8) % 2 == 0 -> 0xFFB58863.toInt()
                    else -> 0xFFF0D9B5.toInt()
                })
            }
        }
        val clock = viewModel.clock?.readings?.value
        val lines = mutableListOf(
            "${state.mode} · ${state.effectiveStatus()} · ${state.board.sideToMove} to move · you: ${state.playerColor}",
            "rating ${Ratings.rating()}",
        )
        // The clock line appears only when a clock exists and is running. Dividing milliseconds by
        // 1000 truncates, so 59999 ms shows as 59s.
        if (clock != null && viewModel.clock?.paused == false) lines += "clock white ${clock.white / 1000}s · black ${clock.black / 1000}s"
        state.opponent?.let { lines += "opponent ${it.name} (${it.rating})" }
        if (state.mode == GameMode.VS_PLAYER_NETWORK) lines += "connection ${state.connectionState} · ${state.sessionState}"
        // Only the newest chat message is shown.
        state.chatMessages.lastOrNull()?.let { lines += "chat ${it.sender}: ${it.text}" }
        state.safetyNumber?.let { lines += "safety number $it" }
        if (state.pendingMove != null) lines += "choose the promotion piece"
        if (state.drawOffered) lines += "draw offered"
        if (state.inviteReceived) lines += "rematch offered"
        if (state.puzzleSolved) lines += "puzzle solved"
        if (state.trustFailed) lines += "warning: the peer failed verification"
        if (state.rejoining) lines += "warning: the peer's profile is unsigned"
        if (state.versionMismatch) lines += "warning: the peer's version is too old"
        status.text = lines.joinToString("\n")
    }

    override fun onDestroy() {
        super.onDestroy()
        ui.cancel()
        // isFinishing is false during a rotation, so the view models survive it. Clearing the
        // store releases them only when the activity really ends.
        if (isFinishing) store.clear()
    }

    companion object {
        const val PORT = 7777
    }
}

/*
 * End-to-end Robolectric tests that run two MainActivity instances in one process and join them
 * over loopback TCP on MainActivity.PORT. connect has the host tap Host, lets the host optionally
 * wait, and then has the guest join by address. It polls until both sides are connected and
 * playing, or until either side reports a trust failure. The tests drive moves, clocks, chat, draw
 * and rematch offers, flag and timeout claims, identity-key pinning, replayed or tampered
 * authenticated messages and the loss of the peer. Each step is checked through the shared state
 * that each Screen reads.
 */
package unnamed

import android.content.Context
import android.os.Looper
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.Screen.Companion.waitUntil

/** Two app instances over loopback TCP: the host plays white, the guest black. */
@RunWith(RobolectricTestRunner::class)
class NetworkGameTest {
    /**
     * Each Screen builds and sets up its own activity, so host and guest hold separate view
     * models.
     */
    private val host = Screen()
    private val guest = Screen()

    /**
     * Returns whether the host reached PLAYING. A trust failure on either side ends the wait
     * early, and the result is then false.
     */
    private fun connect(hostWaits: Duration = Duration.ZERO): Boolean {
        // A closed server socket frees its port only once the thread blocked in accept() wakes.
        waitUntil { runCatching { ServerSocket().use { it.reuseAddress = true; it.bind(InetSocketAddress(MainActivity.PORT)) } }.isSuccess }
        host.tap("Host")
        // The heartbeat counts real time, the looper its own clock: both move on by the wait.
        host.viewModel.heartbeat!!.lastSeenAt -= hostWaits.toMillis()
        shadowOf(Looper.getMainLooper()).idleFor(hostWaits)
        // The guest is another device, with transports of its own.
        Transports.serverLoop = null
        // type writes into the view tagged "address" by default.
        guest.type("127.0.0.1:${MainActivity.PORT}")
        guest.tap("Join")
        waitUntil {
            host.state.trustFailed || guest.state.trustFailed ||
                listOf(host, guest).all { it.state.connectionState == ConnectionState.CONNECTED && it.state.sessionState == SessionState.PLAYING }
        }
        // Only the host's session state decides the result.
        return host.state.sessionState == SessionState.PLAYING
    }

    /**
     * Types into the view tagged "chat" and sends it.
     */
    private fun chat(screen: Screen, text: String) {
        screen.type(text, "chat")
        screen.tap("Send chat")
    }

    /**
     * Waiting for the guest to see DISCONNECTED lets the next connect start from a closed
     * connection.
     */
    private fun reconnect() {
        host.viewModel.connection.close()
        guest.viewModel.connection.close()
        waitUntil { guest.state.connectionState == ConnectionState.DISCONNECTED }
    }

    @After
    fun close() {
        host.close()
        guest.close()
    }

    @Test
    fun aHostThatWaitsTakesItsGuestAndBothPlayChatDrawRematchAndResign() {
        // A host that has waited 25 seconds still accepts the guest that joins.
        assertTrue(connect(Duration.ofSeconds(25)))
        assertTrue(host.status().contains("opponent"))
        assertNotNull(guest.state.opponent)
        host.play("e2e4")
        waitUntil { guest.state.board.sideToMove == Color.BLACK }
        // Both sides must agree on white's remaining time to within 1500 ms after the first move.
        assertEquals(host.viewModel.clock!!.whiteMs.toDouble(), guest.viewModel.clock!!.whiteMs.toDouble(), 1500.0)
        guest.play("e7e5")
        waitUntil { host.state.lastMove?.uci() == "e7e5" }

        chat(guest, "hello")
        // A raw offer carrying another network address must update the host's record of its
        // opponent's address.
        guest.viewModel.sendMessage(OfferMessage(null, "10.0.0.5:7777", guest.viewModel.roomId))
        waitUntil { host.state.chatMessages.isNotEmpty() && host.state.opponent!!.netAddress == "10.0.0.5:7777" }
        assertTrue(host.status().contains(": hello") && guest.status().contains(": hello"))

        guest.tap("Offer draw")
        waitUntil { host.state.drawOffered }
        host.tap("Decline draw")
        waitUntil { !guest.state.drawOfferSent }
        // A declined draw leaves both games ongoing.
        assertEquals(listOf(GameStatus.ONGOING, GameStatus.ONGOING), listOf(host.state.status, guest.state.status))
        guest.tap("Offer draw")
        waitUntil { host.state.drawOffered }
        host.tap("Accept draw")
        waitUntil { guest.state.status == GameStatus.DRAW_AGREEMENT }
        assertEquals(GameStatus.DRAW_AGREEMENT, host.state.status)

        guest.tap("Offer rematch")
        waitUntil { host.state.inviteReceived }
        host.tap("Decline rematch")
        waitUntil { !guest.state.hasPendingOffer }
        assertFalse(host.state.inviteReceived)
        guest.tap("Offer rematch")
        waitUntil { host.state.inviteReceived }
        host.tap("Accept rematch")
        waitUntil { guest.state.status == GameStatus.ONGOING }
        // Accepting the rematch swaps colours, so the host plays black and the guest plays white.
        assertEquals(listOf(Color.BLACK, Color.WHITE), listOf(host.state.playerColor, guest.state.playerColor))

        guest.tap("Resign")
        waitUntil { host.state.status == GameStatus.RESIGNATION }
        assertEquals(GameStatus.RESIGNATION, guest.state.status)
    }

    @Test
    fun aFlagAndATimeoutFromTheOtherSide() {
        assertTrue(connect())
        // A flag against the host is refused while the host's own clock shows time left.
        guest.viewModel.sendMessage(FlagMessage(guest.viewModel.roomId, true))
        // The chat goes out after the flag, and its arrival is taken as the point by which the
        // earlier flag has been handled.
        chat(guest, "after the flag")
        waitUntil { host.state.chatMessages.isNotEmpty() }
        assertEquals(GameStatus.ONGOING, host.state.status)
        // This flag, sent with false, ends the host's game as a timeout with black, the guest's
        // side, as the side out of time.
        guest.viewModel.sendMessage(FlagMessage(guest.viewModel.roomId, false))
        waitUntil { host.state.status == GameStatus.TIMEOUT }
        assertEquals(Color.BLACK, host.state.timedOutSide)

        reconnect()
        assertTrue(connect())
        guest.viewModel.sendMessage(TimeoutMessage(guest.viewModel.roomId))
        waitUntil { host.state.effectiveStatus() == GameStatus.TIMEOUT }
        // After the timeout the host's move is not applied: white is still to move and the status
        // stays TIMEOUT.
        host.play("e2e4")
        assertEquals(Color.WHITE, host.state.board.sideToMove)
        assertEquals(GameStatus.TIMEOUT, host.state.status)
    }

    @Test
    fun aKnownKeyIsTrustedAndAnotherKeyForTheSamePlayerIsRefused() {
        assertTrue(connect())
        // Both instances share one key store here, so whichever reads the profile first pins the key.
        assertTrue(host.state.safetyNumber != null || guest.state.safetyNumber != null)
        reconnect()
        assertTrue(connect())
        // On the second connection the key is already known, so neither side shows a safety
        // number.
        assertNull(host.state.safetyNumber ?: guest.state.safetyNumber)
        reconnect()
        // The guest's device now signs with another identity key under the same player id.
        guest.activity.getSharedPreferences("identity", Context.MODE_PRIVATE).edit().clear().commit()
        // connect returns false because the wait stops at the host's trust failure, and the host
        // drops its channel.
        assertFalse(connect())
        assertTrue(host.state.trustFailed)
        assertNull(host.viewModel.channel)
    }

    @Test
    fun aTamperedTagAndAReplayedCounterAreRefusedAndLosingThePeerEndsTheSession() {
        assertTrue(connect())
        var captured: AuthMessage? = null
        // Records the authenticated message the guest receives, so it can be fed in again by hand.
        guest.viewModel.connection.listen { if (it is AuthMessage) captured = it }
        chat(host, "once")
        waitUntil { guest.state.chatMessages.size == 1 && captured != null }
        // Replaying the same message with the same counter adds no second chat line.
        guest.viewModel.handleMessage(captured!!, false)
        assertEquals(1, guest.state.chatMessages.size)
        // The counter is raised so the message is not a replay, and the first four characters of
        // the tag are replaced. The message is refused and the guest flags a trust failure.
        val tampered = AuthMessage(captured!!.counter + 1, captured!!.encrypted, "AAAA" + captured!!.tag!!.drop(4))
        guest.viewModel.handleMessage(tampered, false)
        assertEquals(1, guest.state.chatMessages.size)
        assertTrue(guest.state.trustFailed)

        // Losing the peer must end the host's session and clear its channel and key pair.
        guest.viewModel.connection.close()
        waitUntil { host.state.connectionState == ConnectionState.DISCONNECTED }
        assertEquals(SessionState.DISCONNECTED, host.state.sessionState)
        assertNull(host.viewModel.channel)
        assertNull(host.viewModel.keyPair)
    }
}

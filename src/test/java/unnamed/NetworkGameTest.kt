package unnamed

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.Screen.Companion.waitUntil

/** Two app instances over loopback TCP: the host plays white, the guest black. */
@RunWith(RobolectricTestRunner::class)
class NetworkGameTest {
    private val host = Screen()
    private val guest = Screen()

    private fun connect(): Boolean {
        host.tap("Host")
        // The guest is another device, with transports of its own.
        Transports.serverLoop = null
        guest.type("127.0.0.1:${MainActivity.PORT}")
        guest.tap("Join")
        waitUntil { host.state.connectionState == ConnectionState.CONNECTED && guest.state.connectionState == ConnectionState.CONNECTED }
        waitUntil { host.state.trustFailed || guest.state.trustFailed || listOf(host, guest).all { it.state.sessionState == SessionState.PLAYING } }
        return host.state.sessionState == SessionState.PLAYING
    }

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
    fun twoDevicesPlayAMoveEachWithClocksChatAnAddressOfferAndDrawAnswers() {
        assertTrue(connect())
        assertTrue(host.status().contains("opponent"))
        assertNotNull(guest.state.opponent)
        host.play("e2e4")
        waitUntil { guest.state.board.sideToMove == Color.BLACK }
        assertEquals(host.viewModel.clock!!.whiteMs.toDouble(), guest.viewModel.clock!!.whiteMs.toDouble(), 1500.0)
        guest.play("e7e5")
        waitUntil { host.state.lastMove?.uci() == "e7e5" }

        guest.viewModel.sendMessage(ChatMessage(guest.viewModel.roomId, "guest", "hello"))
        guest.viewModel.sendMessage(OfferMessage(null, "10.0.0.5:7777", guest.viewModel.roomId))
        waitUntil { host.state.chatMessages.isNotEmpty() && host.state.opponent!!.netAddress == "10.0.0.5:7777" }
        assertTrue(host.status().contains("chat guest: hello"))

        guest.viewModel.sendMessage(DrawMessage(null, guest.viewModel.roomId))
        waitUntil { host.state.drawOffered }
        host.tap("Decline draw")
        assertFalse(host.state.drawOffered)
        assertEquals(GameStatus.ONGOING, host.state.status)
        guest.viewModel.sendMessage(DrawMessage(null, guest.viewModel.roomId))
        waitUntil { host.state.drawOffered }
        host.tap("Accept draw")
        assertEquals(GameStatus.DRAW_AGREEMENT, host.state.status)

        guest.viewModel.sendMessage(ActionMessage("offer", guest.viewModel.roomId, ""))
        waitUntil { host.state.inviteReceived }
        host.tap("Accept rematch")
        assertEquals(Color.BLACK, host.state.playerColor)
        assertEquals(GameStatus.ONGOING, host.state.status)
    }

    @Test
    fun resignationFlagAndTimeoutFromTheOtherSide() {
        assertTrue(connect())
        // A flag against the host is refused while the host's own clock shows time left.
        guest.viewModel.sendMessage(FlagMessage(guest.viewModel.roomId, true))
        guest.viewModel.sendMessage(ChatMessage(guest.viewModel.roomId, "guest", "after the flag"))
        waitUntil { host.state.chatMessages.isNotEmpty() }
        assertEquals(GameStatus.ONGOING, host.state.status)
        guest.viewModel.sendMessage(FlagMessage(guest.viewModel.roomId, false))
        waitUntil { host.state.status == GameStatus.TIMEOUT }
        assertEquals(Color.BLACK, host.state.timedOutSide)

        reconnect()
        assertTrue(connect())
        guest.viewModel.sendMessage(ResignMessage(guest.viewModel.roomId))
        waitUntil { host.state.status == GameStatus.RESIGNATION }

        reconnect()
        assertTrue(connect())
        guest.viewModel.sendMessage(TimeoutMessage(guest.viewModel.roomId))
        waitUntil { host.state.effectiveStatus() == GameStatus.TIMEOUT }
    }

    @Test
    fun aKnownKeyIsTrustedAndAnotherKeyForTheSamePlayerIsRefused() {
        assertTrue(connect())
        // Both instances share one key store here, so whichever reads the profile first pins the key.
        assertTrue(host.state.safetyNumber != null || guest.state.safetyNumber != null)
        reconnect()
        assertTrue(connect())
        assertNull(host.state.safetyNumber ?: guest.state.safetyNumber)
        reconnect()
        // The guest's device now signs with another identity key under the same player id.
        guest.activity.getSharedPreferences("identity", 0).edit().clear().commit()
        assertFalse(connect())
        assertTrue(host.state.trustFailed)
        assertNull(host.viewModel.channel)
    }

    @Test
    fun aTamperedTagAndAReplayedCounterAreRefusedAndLosingThePeerEndsTheSession() {
        assertTrue(connect())
        var captured: AuthMessage? = null
        guest.viewModel.connection.listen { if (it is AuthMessage) captured = it }
        host.viewModel.sendMessage(ChatMessage(host.viewModel.roomId, "host", "once"))
        waitUntil { guest.state.chatMessages.size == 1 && captured != null }
        guest.viewModel.handleMessage(captured!!, false)
        assertEquals(1, guest.state.chatMessages.size)
        val tampered = AuthMessage(captured!!.counter + 1, captured!!.encrypted, "AAAA" + captured!!.tag!!.drop(4))
        guest.viewModel.handleMessage(tampered, false)
        assertEquals(1, guest.state.chatMessages.size)
        assertTrue(guest.state.trustFailed)

        guest.viewModel.connection.close()
        waitUntil { host.state.connectionState == ConnectionState.DISCONNECTED }
        assertEquals(SessionState.DISCONNECTED, host.state.sessionState)
        assertNull(host.viewModel.channel)
        assertNull(host.viewModel.keyPair)
    }
}

/*
 * Defines every message two devices exchange. encode writes a JSON array whose first element is
 * the class's simple name, followed by the fields in values() order. MessageCodec.decode reads the
 * same positions back, choosing the type by that first element. For example, MoveMessage("e2e4",
 * 30000, "r1", 1) becomes ["MoveMessage","e2e4",30000,"r1",1]. values() and the decode indexes
 * must stay in the same order, and renaming a class changes what goes on the wire.
 */
package unnamed

import org.json.JSONArray

/** A message between two devices; on the wire a JSON array of the class name and the fields. */
sealed class Message {
    protected abstract fun values(): List<Any?>

    /**
     * Uses the runtime class's simple name as the tag, so a PingMessage encodes to just
     * ["PingMessage"].
     */
    fun encode(): String = JSONArray(listOf(javaClass.simpleName) + values()).toString()
}

class MoveMessage(@JvmField val uci: String, @JvmField val clockMs: Long, @JvmField val roomId: String, @JvmField val moveNumber: Int) : Message() {
    override fun values() = listOf(uci, clockMs, roomId, moveNumber)
}

class ResignMessage(@JvmField val roomId: String) : Message() {
    override fun values() = listOf(roomId)
}

class TimeoutMessage(@JvmField val roomId: String) : Message() {
    override fun values() = listOf(roomId)
}

/** accepted: null is an offer, true an accept, false a decline. */
class DrawMessage(@JvmField val accepted: Boolean?, @JvmField val roomId: String) : Message() {
    /**
     * A null accepted value is written as JSON null, and decode reads it back as null through
     * isNull.
     */
    override fun values() = listOf(accepted, roomId)
}

class ChatMessage(@JvmField val roomId: String, @JvmField val sender: String?, @JvmField val text: String?) : Message() {
    override fun values() = listOf(roomId, sender, text)
}

class ProfileMessage(
    @JvmField val playerId: String,
    @JvmField val name: String,
    @JvmField val bleAddress: String?,
    @JvmField val netAddress: String?,
    @JvmField val rating: Int,
    @JvmField val identityKey: String,
    @JvmField val signature: String,
    @JvmField val protocolVersion: Int,
    @JvmField val ephemeralKey: String,
    @JvmField val initialSeconds: Int,
    @JvmField val incrementSeconds: Int,
    @JvmField val roomId: String,
) : Message() {
    override fun values() = listOf(playerId, name, bleAddress, netAddress, rating, identityKey, signature,
        protocolVersion, ephemeralKey, initialSeconds, incrementSeconds, roomId)
}

class ActionMessage(@JvmField val action: String, @JvmField val room: String, @JvmField val newRoomId: String) : Message() {
    override fun values() = listOf(action, room, newRoomId)
}

class AuthMessage(@JvmField val counter: Int, @JvmField val encrypted: String, @JvmField val tag: String?) : Message() {
    override fun values() = listOf(counter, encrypted, tag)
}

class OfferMessage(@JvmField val bleAddress: String?, @JvmField val netAddress: String?, @JvmField val roomId: String) : Message() {
    /**
     * The extra mask argument is dropped. The message carries only the three address fields.
     */
    constructor(bleAddress: String?, netAddress: String?, roomId: String, mask: Int) : this(bleAddress, netAddress, roomId)

    override fun values() = listOf(bleAddress, netAddress, roomId)
}

class FlagMessage(@JvmField val roomId: String, @JvmField val white: Boolean) : Message() {
    override fun values() = listOf(roomId, white)
}

object PingMessage : Message() {
    override fun values() = emptyList<Any?>()
}

object MessageCodec {
    @JvmStatic
    fun decode(text: String): Message {
        // Malformed JSON throws here. Connection.deliver catches that, reports it, and delivers
        // nothing.
        val a = JSONArray(text)
        fun s(i: Int) = a.getString(i)
        // Optional fields go through n, which turns a JSON null into a Kotlin null. Required
        // fields use s.
        fun n(i: Int): String? = if (a.isNull(i)) null else a.getString(i)
        // Chooses the constructor by the tag. Indexes count from 1 because element 0 is the tag.
        // An unknown tag throws IllegalArgumentException.
        return when (a.getString(0)) {
            "MoveMessage" -> MoveMessage(s(1), a.getLong(2), s(3), a.getInt(4))
            "ResignMessage" -> ResignMessage(s(1))
            "TimeoutMessage" -> TimeoutMessage(s(1))
            "DrawMessage" -> DrawMessage(if (a.isNull(1)) null else a.getBoolean(1), s(2))
            "ChatMessage" -> ChatMessage(s(1), n(2), n(3))
            "ProfileMessage" -> ProfileMessage(s(1), s(2), n(3), n(4), a.getInt(5), s(6), s(7), a.getInt(8), s(9),
                a.getInt(10), a.getInt(11), s(12))
            "ActionMessage" -> ActionMessage(s(1), s(2), s(3))
            "AuthMessage" -> AuthMessage(a.getInt(1), s(2), n(3))
            "OfferMessage" -> OfferMessage(n(1), n(2), s(3))
            "FlagMessage" -> FlagMessage(s(1), a.getBoolean(2))
            "PingMessage" -> PingMessage
            else -> throw IllegalArgumentException("Unknown message: " + a.getString(0))
        }
    }
}

/*
 * Small helpers for the rest of the app. SuspendTask is what BoardUtils.launch runs, and the
 * objects wrap standard-library list, array and string calls and Android logging behind static
 * methods.
 */
package unnamed

import android.util.Log

/** A task that [BoardUtils.launch] runs in a coroutine. */
interface SuspendTask {
    suspend fun invokeSuspend()
}

class ValuePair(@JvmField val first: Any?, @JvmField val second: Any?)

/** Writes a byte as two lowercase hex digits. */
class HexByte(private val id: Int, private val unused: Byte) : (Byte) -> String {
    /**
     * A negative byte is formatted as its unsigned 8-bit value, so -1 gives "ff".
     */
    override fun invoke(b: Byte) = "%02x".format(b)
}

object ListUtil {
    /**
     * Returns a new ArrayList; the given list is not changed.
     */
    @JvmStatic fun <T> plus(list: List<T>, item: T) = ArrayList(list).apply { add(item) }

    @JvmStatic fun <T> first(list: List<T>) = list.first()

    @JvmStatic fun <T> toSet(items: Iterable<T>) = items.toSet()

    @JvmStatic fun <T> getOrNull(index: Int, list: List<T>) = list.getOrNull(index)

    /**
     * A null prefix or postfix counts as empty.
     */
    @JvmStatic
    fun <T> joinToString(
        items: Iterable<T>, separator: String, prefix: String?, postfix: String?, transform: (T) -> CharSequence, mask: Int,
    ) = items.joinToString(separator, prefix ?: "", postfix ?: "", transform = transform)
}

object ArrayUtils {
    @JvmStatic fun take(bytes: ByteArray, n: Int) = bytes.take(n)

    @JvmStatic fun copyOfRange(from: Int, to: Int, bytes: ByteArray) = bytes.copyOfRange(from, to)

    @JvmStatic fun concat(a: ByteArray, b: ByteArray) = a + b

    @JvmStatic fun piecesOf(squares: Array<Piece?>) = squares.filterNotNullTo(ArrayList())
}

object Strings {
    /**
     * Drops the last space and everything after it: "a b c" gives "a b", and text with no space
     * gives an empty string.
     */
    @JvmStatic fun dropLastToken(text: String) = text.substringBeforeLast(' ', "")

    @JvmStatic fun take(text: String, n: Int) = text.take(n)

    @JvmStatic fun isBlank(text: String?) = text.isNullOrBlank()
}

object AppLog {
    @JvmStatic fun log(tag: String, message: String) { Log.i(tag, message) }
}

object CrashReporter {
    @JvmStatic fun report(e: Throwable) { Log.e("CRASH", e.toString(), e) }
}

enum class BleErrorCode { SERVICE_NOT_FOUND, SUBSCRIBE_FAILED }

object ErrorLog {
    @JvmStatic fun report(tag: String, code: BleErrorCode, detail: String?) { Log.w(tag, "$code ${detail ?: ""}") }
}

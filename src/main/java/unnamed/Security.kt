/*
 * Identity and session cryptography for players. DeviceIdentity keeps one EC key pair in private
 * preferences and signs text with SHA256withECDSA. Crypto checks such signatures against a Base64
 * public key and runs ECDH between a local pair and a peer's key. payloadFor builds the "|"-joined
 * text that a profile signature covers. SecureChannel derives two separate keys from an ECDH
 * secret with HMAC-SHA256 and holds per-session counters. OpponentResolver drops addresses that
 * are malformed.
 */
package unnamed

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.TreeSet
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The pinned identity keys of known players ("pk:" + player id). */
class TrustStore(context: Context) {
    /**
     * A private preferences file that holds the pinned keys.
     */
    @JvmField val prefs: SharedPreferences = context.getSharedPreferences("trust_store", Context.MODE_PRIVATE)

    companion object {
        /** The text a profile's signature covers. */
        @JvmStatic
        fun payloadFor(playerId: String, name: String, rating: Int, ble: String?, net: String?, ephemeralKey: String) =
            listOf(playerId, name, rating, ble ?: "", net ?: "", ephemeralKey).joinToString("|")
    }
}

object Crypto {
    /**
     * Expects a Base64 X.509 public key with no line wrapping.
     */
    private fun publicKey(b64: String) =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(b64, Base64.NO_WRAP)))

    @JvmStatic
    fun verify(identityKey: String, payload: String, signature: String) = try {
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(publicKey(identityKey))
            update(payload.toByteArray())
            verify(Base64.decode(signature, Base64.NO_WRAP))
        }
    } catch (e: Exception) {
        false
    }

    /** ECDH on P-256 between our pair and the peer's public key; null on any error. */
    @JvmStatic
    fun deriveSecret(own: KeyPair, peerKey: String): ByteArray? = try {
        // Both sides obtain the same raw secret bytes from their own private key and the other
        // side's public key.
        KeyAgreement.getInstance("ECDH").run {
            init(own.private)
            doPhase(publicKey(peerKey), true)
            generateSecret()
        }
    } catch (e: Exception) {
        null
    }
}

/** This device's long-term identity: a P-256 pair made once and kept in the preferences. */
object DeviceIdentity {
    private fun identity(context: Context): KeyPair {
        val prefs = context.getSharedPreferences("identity", Context.MODE_PRIVATE)
        val pub = prefs.getString("public", null)
        val priv = prefs.getString("private", null)
        // Uses the stored pair only when both halves are present. Otherwise a new pair replaces
        // both entries.
        if (pub != null && priv != null) {
            val factory = KeyFactory.getInstance("EC")
            return KeyPair(
                factory.generatePublic(X509EncodedKeySpec(Base64.decode(pub, Base64.NO_WRAP))),
                factory.generatePrivate(PKCS8EncodedKeySpec(Base64.decode(priv, Base64.NO_WRAP))),
            )
        }
        // The pair is created on the secp256r1 curve. commit writes it synchronously before the
        // pair is returned.
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        prefs.edit().putString("public", Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP))
            .putString("private", Base64.encodeToString(pair.private.encoded, Base64.NO_WRAP)).commit()
        return pair
    }

    @JvmStatic
    fun publicKey(context: Context): String? = Base64.encodeToString(identity(context).public.encoded, Base64.NO_WRAP)

    @JvmStatic
    fun sign(context: Context, payload: String): String? = try {
        Signature.getInstance("SHA256withECDSA").run {
            initSign(identity(context).private)
            update(payload.toByteArray())
            Base64.encodeToString(sign(), Base64.NO_WRAP)
        }
    } catch (e: Exception) {
        null
    }
}

/** Keys and counters of one session, derived from the ECDH secret. */
class SecureChannel(private val secret: ByteArray) {
    /**
     * Both keys come from the same secret with different labels, so they differ. Each is computed
     * once, on first use, and is 32 bytes.
     */
    @JvmField val aesKey: Lazy<ByteArray> = lazy { hmac(secret, "aes-key".toByteArray()) }
    private val macKey by lazy { hmac(secret, "mac-key".toByteArray()) }
    /**
     * The counters start at zero on each new channel.
     */
    @JvmField var sendCounter = 0
    @JvmField var highestReceived = 0
    @JvmField val seenCounters = TreeSet<Int>()

    /**
     * Base64 HMAC-SHA256 of the text under the MAC key, or null on failure.
     */
    fun sign(text: String): String? = try {
        Base64.encodeToString(hmac(macKey, text.toByteArray()), Base64.NO_WRAP)
    } catch (e: Exception) {
        null
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }
}

class Addresses(@JvmField val bleAddress: String?, @JvmField val netAddress: String?)

/** Keeps the addresses of a player that are well formed: a Bluetooth MAC, and a network "host" or "host:port". */
object OpponentResolver {
    @JvmStatic
    fun resolve(playerId: String, name: String, rating: Int, ble: String?, net: String?) = Addresses(
        ble?.takeIf { BluetoothAdapter.checkBluetoothAddress(it) },
        net?.takeIf { it.isNotBlank() && it.none(Char::isWhitespace) },
    )
}

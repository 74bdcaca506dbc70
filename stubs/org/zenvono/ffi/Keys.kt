/*
 * Creates and reads SSH keys with JSch, whose EdDSA and XDH classes the init swaps for
 * BouncyCastle ones, so a JSch from jsch() is always set up first; load maps unreadable keys and
 * missing or wrong passphrases to codes of their own.
 */
package org.zenvono.ffi

import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.KeyPair
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject

/** SSH keys through JSch. */
object Keys {
    init {
        // Conscrypt comes first among the providers on Android (and under Robolectric), and JSch's
        // default ed25519 classes fail there: use its BouncyCastle ones.
        JSch.setConfig("keypairgen.eddsa", "com.jcraft.jsch.bc.KeyPairGenEdDSA")
        JSch.setConfig("keypairgen_fromprivate.eddsa", "com.jcraft.jsch.bc.KeyPairGenEdDSA")
        JSch.setConfig("ssh-ed25519", "com.jcraft.jsch.bc.SignatureEd25519")
        JSch.setConfig("ssh-ed448", "com.jcraft.jsch.bc.SignatureEd448")
        JSch.setConfig("xdh", "com.jcraft.jsch.bc.XDH")
    }

    /** A JSch set up as above (touching this object runs its init). */
    fun jsch(): JSch = JSch()

    /** The fingerprint of a public key blob as ssh-keygen prints it. */
    fun fingerprint(blob: ByteArray): String =
        "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(blob))

    fun generate(comment: String): JSONObject {
        val kp = KeyPair.genKeyPair(jsch(), KeyPair.ED25519)
        kp.publicKeyComment = comment
        val private = ByteArrayOutputStream().also { kp.writeOpenSSHv1PrivateKey(it, null) }
        return JSONObject()
            .put("privateOpenssh", private.toString(Charsets.UTF_8))
            .put("publicOpenssh", publicLine(kp, comment))
            .put("fingerprint", fingerprint(kp.publicKeyBlob))
    }

    /** The public line of an OpenSSH or PEM private key, decrypted with [passphrase] when it has one. */
    fun publicLine(privateKey: String, passphrase: String?): String {
        val kp = load(privateKey, passphrase)
        return publicLine(kp, kp.publicKeyComment.orEmpty())
    }

    /** Reads a private key; a key that can't be read or decrypted is an error with a code of its own. */
    fun load(privateKey: String, passphrase: String?): KeyPair {
        val kp = try {
            KeyPair.load(jsch(), privateKey.toByteArray(Charsets.UTF_8), null)
        } catch (e: JSchException) {
            throw CoreError("key_invalid", "not a private key: ${e.message}")
        }
        if (kp.isEncrypted && (passphrase == null || !kp.decrypt(passphrase))) {
            throw CoreError("key_passphrase", if (passphrase == null) "the key needs its passphrase" else "wrong passphrase")
        }
        return kp
    }

    private fun publicLine(kp: KeyPair, comment: String): String =
        ByteArrayOutputStream().also { kp.writePublicKey(it, comment) }.toString(Charsets.UTF_8).trim()
}

/*
 * Re-signs a rebuilt APK with the apksig library, using a key pair from a PKCS12 keystore bundled
 * in the app's assets. loadKey reads that keystore again on each sign call, with one password for
 * both the store and the key.
 */
package com.drasano.apktranslator.core

import android.content.Context
import com.android.apksig.ApkSigner
import java.io.File
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate

object ApkSignerUtil {
    const val ALIAS = "signer"
    const val KS_PASS = "KEYSTORE_PASSWORD_PLACEHOLDER"

    private fun loadKey(context: Context): Pair<PrivateKey, List<X509Certificate>> {
        val ks = KeyStore.getInstance("PKCS12")
        context.assets.open("translator.keystore").use {
            ks.load(it, KS_PASS.toCharArray())
        }
        val key = ks.getKey(ALIAS, KS_PASS.toCharArray()) as PrivateKey
        // With no stored chain this falls back to the single certificate, and the filter below
        // drops any entry that isn't X509.
        val chain = ks.getCertificateChain(ALIAS) ?: arrayOf(ks.getCertificate(ALIAS))
        val certs = chain.filterIsInstance<X509Certificate>()
        return key to certs
    }

    fun sign(context: Context, input: File, output: File) {
        val (key, certs) = loadKey(context)
        val signerConfig = ApkSigner.SignerConfig.Builder(ALIAS, key, certs).build()
        ApkSigner.Builder(listOf(signerConfig))
            .setInputApk(input)
            .setOutputApk(output)
            .setMinSdkVersion(26)
            .setV1SigningEnabled(true)
            .setV2SigningEnabled(true)
            .setV3SigningEnabled(true)
            .build()
            .sign()
    }
}

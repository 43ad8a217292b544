package com.evlevan.common.billing

import android.text.TextUtils
import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks the store's signature on a purchase, and gives the salt of the licence check's
 * obfuscator. This build holds no key and no salt: with no key, no purchase is verified.
 */
object Security {

    @JvmStatic
    fun getSomeSalt(): ByteArray = ByteArray(0)

    /** True only when [signature] is the store's signature of [signedData] under [base64PublicKey]. */
    fun verifyPurchase(base64PublicKey: String, signedData: String?, signature: String?): Boolean {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
            return false
        return try {
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)))
            Signature.getInstance("SHA1withRSA").run {
                initVerify(key)
                update(signedData!!.toByteArray())
                verify(Base64.decode(signature, Base64.DEFAULT))
            }
        } catch (e: Exception) {
            false
        }
    }
}

/* STAND-IN for the licence library (LVL): the obfuscator made from a salt, the package and the device id. */
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}

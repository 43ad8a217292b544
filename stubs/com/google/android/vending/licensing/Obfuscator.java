/* STAND-IN for the licence library (LVL): hides the stored licence answer. */
package com.google.android.vending.licensing;

public interface Obfuscator {
}

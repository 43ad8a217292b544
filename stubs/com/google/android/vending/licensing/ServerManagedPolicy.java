/*
 * STAND-IN for the licence library (LVL): the policy that follows the licence server's answer.
 * No licence server answers here, so it never allows access.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }

    @Override
    public boolean allowAccess() {
        return false;
    }
}

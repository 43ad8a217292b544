/* STAND-IN for the mobile ads SDK's own ad network adapter: the key of its extras in an AdRequest. */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}

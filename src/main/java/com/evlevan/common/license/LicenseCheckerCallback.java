/*
 * Told by MobileServices.LicenseChecker how the licence check of the installed app ended: allowed,
 * not allowed (with the licence policy's reason) or an error of the check itself.
 */
package com.evlevan.common.license;

public interface LicenseCheckerCallback {

    void onAllowingLicense();

    void onNonAllowingLicense(int reason);

    void onAppError(int errorCode);
}

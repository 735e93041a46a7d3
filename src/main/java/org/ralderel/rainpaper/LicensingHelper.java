/*
 * Wraps the Google Play licensing library so the app can check its license. The constructor builds
 * a server-managed policy whose cached responses are encrypted with a key derived from the salt,
 * the package name and this device's ANDROID_ID, then creates a LicenseChecker bound to that
 * policy. checkLicense starts an asynchronous check that reports to the callback given at
 * construction, and onDestroy releases the checker.
 */
package org.ralderel.rainpaper;

import android.content.Context;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class LicensingHelper {
    private LicenseChecker mChecker;
    private LicenseCheckerCallback mCheckerCallback;

    // Placeholder salt; replace with the application's own random 20 bytes.
    private static final byte[] LICENSE_SALT = new byte[] { 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0
    };

    public LicensingHelper(Context context, LicenseCheckerCallback checkerCallback)
    {
        // Mixing in ANDROID_ID ties the encrypted policy data to this device.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        ServerManagedPolicy serverManagedPolicy =
                new ServerManagedPolicy(context,
                        new AESObfuscator(LICENSE_SALT, context.getPackageName(), deviceId));

        // The callback is kept so that every checkLicense call reports to the same listener.
        mCheckerCallback = checkerCallback;
        mChecker = new LicenseChecker(context, serverManagedPolicy,
                "YOUR_BASE64_LICENSE_PUBLIC_KEY");

    }

    public void onDestroy() {
        mChecker.onDestroy();
    }

    public void checkLicense() {
        mChecker.checkAccess(mCheckerCallback);
    }
}

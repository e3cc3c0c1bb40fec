/*
 * Reports the app as unlocked only when the package named by UNLOCKER_PACKAGE_NAME is installed
 * and signed with certificates matching this app's own.
 */
package uk.co.zentano.mpgcalc;

import android.content.Context;
import android.content.pm.PackageManager;

public class Unlocked {

    static final String UNLOCKER_PACKAGE_NAME = "example.mpgcalcunlocker";

    public boolean isUnlocked(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.checkSignatures(context.getPackageName(), UNLOCKER_PACKAGE_NAME) == PackageManager.SIGNATURE_MATCH;
    }
}

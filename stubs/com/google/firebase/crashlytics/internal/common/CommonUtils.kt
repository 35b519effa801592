// Stand-in for Crashlytics' CommonUtils (firebase-crashlytics, not served by any registry here): only the root
// check the app calls.
package com.google.firebase.crashlytics.internal.common

import java.io.File

object CommonUtils {

    /** True when a su binary or the Superuser app is installed on the device. */
    @JvmStatic
    fun isRooted(): Boolean =
        listOf("/system/xbin/su", "/system/bin/su", "/sbin/su", "/system/app/Superuser.apk").any { File(it).exists() }
}

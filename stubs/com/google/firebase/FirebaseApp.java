// Stand-in for com.google.firebase.FirebaseApp (Firebase core), which no registry here serves: only what the
// other stand-ins need, the running application. The real one is started by a content provider declared in its
// library manifest; here the running Application is looked up instead.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {

    private FirebaseApp() {
    }

    /** The running Application, or null outside an app (a plain JVM test). */
    public static Context getApplicationContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return (Context) app;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }
}

// Stand-in for FirebaseApp (com.google.firebase:firebase-common): there are no google-services values
// in this build, so the default app is a plain object that holds the application context.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        @Volatile
        private var default: FirebaseApp? = null

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? = synchronized(this) {
            default ?: FirebaseApp(context.applicationContext).also { default = it }
        }
    }
}

// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): a push service that
// can't be reached here, so asking for the device token fails as it does without Play services.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseMessaging private constructor() {

    val token: Task<String>
        get() = Tasks.forException(IllegalStateException("No messaging service in this build"))

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}

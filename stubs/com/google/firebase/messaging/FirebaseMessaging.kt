// Stand-in for the Firebase SDK class com.google.firebase.messaging.FirebaseMessaging, written for
// this app (in-memory build without Firebase): hands out one random registration token per process.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    private val installToken: String by lazy {
        "stub-" + UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")
    }

    /** The registration token of this install, the same for the life of the process. */
    val token: Task<String>
        get() = Tasks.forResult(installToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}

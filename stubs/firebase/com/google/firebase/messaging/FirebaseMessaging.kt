// STAND-IN, not Firebase: a push token needs Google's push servers, which can't be reached here.
// It keeps the members PushRegistrar calls (getInstance, token, deleteToken) and issues a random
// token locally, on play-services-tasks Tasks, so registration runs unchanged and posts it.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private var current: String? = null

    /** This device's token; a new random one after [deleteToken]. */
    val token: Task<String>
        get() = Tasks.forResult(synchronized(this) { current ?: UUID.randomUUID().toString().also { current = it } })

    fun deleteToken(): Task<Void?> {
        synchronized(this) { current = null }
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}

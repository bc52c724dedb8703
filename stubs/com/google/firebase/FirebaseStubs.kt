// Not part of the Firebase SDK: test hook of this app's in-memory Firebase stand-ins (stubs/).
package com.google.firebase

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirestoreStore

object FirebaseStubs {
    /** Clears the document store, its snapshot listeners, the accounts and the signed-in user. */
    @JvmStatic
    fun reset() {
        FirestoreStore.reset()
        FirebaseAuth.getInstance().clear()
    }
}

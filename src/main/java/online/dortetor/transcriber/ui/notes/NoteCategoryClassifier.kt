package online.dortetor.transcriber.ui.notes

import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Suspends until the Task completes, then throws its exception or returns its result.
 */
private suspend fun <T> Task<T>.await(): T = suspendCoroutine { cont ->
    addOnCompleteListener { task ->
        if (task.exception != null) {
            cont.resumeWithException(task.exception!!)
        } else {
            cont.resume(task.result)
        }
    }
}

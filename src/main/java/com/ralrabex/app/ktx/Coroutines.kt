package com.ralrabex.app.ktx

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

/**
 * Resumes with [exception], swallowing the [IllegalStateException] thrown
 * when the continuation has already been resumed.
 */
fun <T> Continuation<T>.tryResumeWithException(exception: Throwable) {
    // A second resume throws IllegalStateException. Swallowing it keeps the first result.
    try {
        resumeWithException(exception)
    } catch (_: IllegalStateException) {}
}

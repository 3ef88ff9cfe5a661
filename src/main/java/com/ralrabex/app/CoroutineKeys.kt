@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.ralrabex.app

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.debug.internal.DebugProbesImpl

/** The element as this key's type, or null when it is another kind of element. */
fun CoroutineDispatcher.Key.elementOf(element: CoroutineContext.Element): CoroutineDispatcher? =
    element as? CoroutineDispatcher

fun ExecutorCoroutineDispatcher.Key.elementOf(element: CoroutineContext.Element): ExecutorCoroutineDispatcher? =
    element as? ExecutorCoroutineDispatcher

/** The sequence number that the debug probes gave the coroutine of [owner]. */
internal fun DebugProbesImpl.ownerId(owner: DebugProbesImpl.CoroutineOwner<*>): Long = owner.info.sequenceNumber

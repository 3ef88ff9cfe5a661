@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

/*
 * Puts several one-argument functions behind one Function1 and picks the one to call by the
 * selector fixed at construction. invoke casts its argument to the type the chosen case expects.
 * Passing the wrong type for a selector throws ClassCastException.
 */
package com.ralrabex.app

import android.content.pm.ApplicationInfo
import android.net.Network
import com.ralrabex.app.bg.DefaultNetworkMonitor
import com.ralrabex.app.dpc.RalrabexDpcManager
import ids.Ids
import items.KeyedItem
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.debug.internal.DebugProbesImpl
import results.Results

/** Function that dispatches to one of several small functions by [selector]. */
class DispatchFunction(@JvmField val selector: Int) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        return when (selector) {
            0 -> InstalledAppsHandler.ownAppSortKey(value as Map<String, Any?>)
            1 -> InstalledAppsHandler.labelSortKey(value as Map<String, Any?>)
            2 -> DefaultNetworkMonitor.networkKey(value as Network)
            3 -> RalrabexDpcManager.hasInstalledFlag(value as ApplicationInfo)
            4 -> CoroutineDispatcher.Key.elementOf(value as CoroutineContext.Element)
            5 -> ExecutorCoroutineDispatcher.Key.elementOf(value as CoroutineContext.Element)
            6 -> DebugProbesImpl.ownerId(value as DebugProbesImpl.CoroutineOwner<*>)
            // Selector 7 ignores its argument.
            7 -> Ids.next() + 65536
            // Selector 8 is a plain null test and never casts.
            8 -> value == null
            9 -> value as KeyedItem
            else -> {
                // Any selector outside 0 to 9 lands here. Void has no instances, so the cast
                // passes only for null, and any other argument throws before Results.EMPTY is
                // returned.
                value as Void?
                Results.EMPTY
            }
        }
    }
}

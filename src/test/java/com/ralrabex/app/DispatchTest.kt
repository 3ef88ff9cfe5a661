/*
 * Checks that DispatchFunction's numeric selectors answer as the app helpers do, and that
 * CallbackAdapter's modes act on the object they wrap. The expected values match
 * InstalledAppsHandler, DefaultNetworkMonitor.networkKey and the elementOf extensions. The
 * completer modes are checked by the name each returns and the field that then holds the
 * completer.
 */
package com.ralrabex.app

import android.content.pm.ApplicationInfo
import android.os.CancellationSignal
import android.view.View
import android.widget.TextView
import com.ralrabex.app.dpc.PackageFilter
import items.KeyedItem
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowNetwork
import results.Results

@RunWith(RobolectricTestRunner::class)
class DispatchTest {
    private fun dispatch(selector: Int, value: Any?) = DispatchFunction(selector).invoke(value)

    private fun app(name: String, flags: Int = ApplicationInfo.FLAG_INSTALLED) =
        ApplicationInfo().apply { packageName = name; this.flags = flags }

    @Test
    fun selectorsAnswerThroughTheCodeTheyName() {
        val own = mapOf("packageName" to "com.ralrabex.app", "appLabel" to "RalraBex")
        val other = mapOf("packageName" to "com.example.notes", "appLabel" to "Notes")
        // Selector 0 gives false for this app's own package, and false sorts before true, so the
        // own entry comes first.
        assertEquals(listOf(own, other), listOf(other, own).sortedBy { dispatch(0, it) as Boolean })
        // Selector 1 lowercases the label, so "Notes" gives "notes".
        assertEquals("notes", dispatch(1, other))
        assertEquals(ShadowNetwork.newInstance(7).networkHandle, dispatch(2, ShadowNetwork.newInstance(7)))
        // Selector 3 is true when the flags carry FLAG_INSTALLED, and flags of 0 give false.
        assertEquals(true, dispatch(3, app("a")))
        assertEquals(false, dispatch(3, app("a", 0)))
        assertSame(Dispatchers.Default, dispatch(4, Dispatchers.Default))
        // Selectors 4 and 5 give back a matching dispatcher and null for another element, here a
        // name or a dispatcher without an executor.
        assertNull(dispatch(4, CoroutineName("x")))
        val executor = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        assertSame(executor, dispatch(5, executor))
        assertNull(dispatch(5, Dispatchers.Unconfined))
        executor.close()
        // Selector 7 ignores its argument and gives an id above 65536, a different one on each
        // call.
        val id = dispatch(7, null) as Int
        assertTrue(id > 65536)
        assertNotEquals(id, dispatch(7, "ignored"))
        // Selector 8 gives true for null and false for 1.
        assertEquals(true, dispatch(8, null))
        assertEquals(false, dispatch(8, 1))
        val item = KeyedItem()
        assertSame(item, dispatch(9, item))
        // Selector 42 answers Results.EMPTY rather than throwing.
        assertSame(Results.EMPTY, dispatch(42, null))
    }

    @Test
    fun selectorsRefuseArgumentsOfAnotherType() {
        // A String where these selectors cast their argument fails with ClassCastException, and so
        // does selector -1.
        for ((selector, value) in listOf(0 to "x", 3 to "x", 9 to "x", -1 to "x")) {
            assertThrows(ClassCastException::class.java) { dispatch(selector, value) }
        }
    }

    @Test
    fun callbackModesApplyTheirBehaviourToTheTarget() {
        // PackageFilter drops the own package and the entry without FLAG_INSTALLED, which leaves
        // only com.example.notes in the wrapper's value.
        val filtered = CallbackAdapter(PackageFilter("com.ralrabex.app"), 1)
            .apply(listOf(app("com.example.notes"), app("com.ralrabex.app"), app("com.example.gone", 0)))
        assertEquals(listOf("com.example.notes"), ((filtered as h0.k_2).value as List<*>).map { (it as ApplicationInfo).packageName })

        val context = Application.application
        // A TextView matches TextView::class and a plain View does not. An empty array matches
        // nothing.
        assertTrue(CallbackAdapter(arrayOf(TextView::class.java), 1).b(TextView(context)))
        assertFalse(CallbackAdapter(arrayOf(TextView::class.java), 1).b(View(context)))
        assertFalse(CallbackAdapter(arrayOf<Class<*>>(), 1).b(View(context)))

        val signal = CancellationSignal()
        CallbackAdapter(signal, 1).invoke()
        assertTrue(signal.isCanceled)

        val messages = ArrayList<String>()
        val sink = object : g6.l_2 { override fun invoke(message: String) { messages += message } }
        // A null message falls back to the exception's class name.
        CallbackAdapter(sink, 1).k(IllegalStateException("broken"))
        CallbackAdapter(sink, 1).k(IllegalStateException())
        assertEquals(listOf("broken", "java.lang.IllegalStateException"), messages)
    }

    @Test
    fun completerModesStoreTheCompleterAndAnswerTheirNames() {
        val completer = v0.h_2()
        val cameraRepository = e0.j0_2()
        assertEquals("CameraRepository-deinit", CallbackAdapter(cameraRepository, 3).c(completer))
        assertSame(completer, cameraRepository.e)
        val settableFuture = m0.k_2()
        assertEquals("SettableFuture hashCode: ${settableFuture.hashCode()}", CallbackAdapter(settableFuture, 4).c(completer))
        assertSame(completer, settableFuture.p)
        val surfaceOutput = m0.m_2()
        assertEquals("SurfaceOutputImpl close future complete", CallbackAdapter(surfaceOutput, 5).c(completer))
        assertSame(completer, surfaceOutput.d0)
        val listener = r.l_2()
        assertEquals("RequestCompleteListener[$listener]", CallbackAdapter(listener, 18).c(completer))
        assertSame(completer, listener.c)
        // With an executor that runs tasks inline, mode 13 has completed the completer by the time
        // c returns.
        assertEquals("FetchData for CameraAvailability", CallbackAdapter(c2.a_2 { it.run() }, 13).c(completer))
        assertTrue(completer.done)
    }

    @Test
    fun shutdownReleasesEveryCameraOnceBeforeHandingTheCompleterOn() {
        val releases = ArrayList<v0.h_2>()
        val cameraRepository = e0.j0_2()
        repeat(2) { i ->
            cameraRepository.b[i] = object : e0.j0_2.Entry {
                override fun release() = v0.h_2().also { releases += it }
            }
        }
        var shutdowns = 0
        val cameraX = y.v_2({ shutdowns++ }, cameraRepository, { it.run() })
        val first = v0.h_2()
        // Mode 0 empties b and releases each entry once. It completes the given completer only
        // after both releases have completed.
        assertEquals("CameraX shutdownInternal", CallbackAdapter(cameraX, 0).c(first))
        assertTrue(cameraRepository.b.isEmpty())
        assertEquals(2, releases.size)
        releases[0].b(null)
        assertFalse(first.done)
        releases[1].b(null)
        assertTrue(first.done && cameraRepository.c.isEmpty())

        // A second shutdown finds no entries, so it releases nothing and completes at once. The
        // first lambda given to y.v_2 still runs on each call, so shutdowns reaches 2.
        val second = v0.h_2()
        CallbackAdapter(cameraX, 0).c(second)
        assertEquals(2, releases.size)
        assertTrue(second.done)
        assertEquals(2, shutdowns)
    }
}

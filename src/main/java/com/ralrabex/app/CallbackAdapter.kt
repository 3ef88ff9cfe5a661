package com.ralrabex.app

import android.os.CancellationSignal
import android.view.View

import com.ralrabex.app.dpc.PackageFilter
import com.ralrabex.core.libbox.Func

import d4.ke
import d4.l3
import d4.rb
import d4.ve

import e0.h1_2
import e0.i1_2
import e0.j0_2

import io.flutter.view.TextureRegistry

import java.util.concurrent.Executors

import m0.m_2

import n5.o

import r.a2_2
import r.l_2
import r.u_2

import y.e1_2
import y.f0_2
import y.m1_2
import y.r1_2
import y.v_2

/**
 * Shared callback implementation; [mode] selects the behaviour applied to [target].
 */
class CallbackAdapter(
    val target: Any,
    val mode: Int
) : d.b_2,
    Func,
    h1_2,
    v0.i_2,
    y.h1_2,
    i4.e_2,
    i4.d_2,
    i4.c_2,
    h0.a_2,
    s5.c_2,
    w6.b_2,
    f0_2 {

    /**
     * Ignores its first argument and fixes mode to 6, so the stored target is the producer; g is
     * the method that casts target to a SurfaceProducer.
     */
    constructor(unused: o, producer: TextureRegistry.SurfaceProducer) : this(producer, 6)

    override fun a(result: Any?) {
        // Both casts are unchecked against mode: target must be a MainActivity and result a d.a_2,
        // or a ClassCastException is thrown.
        MainActivity.onProvisioningResult(target as MainActivity, result as d.a_2)
    }

    /**
     * The PackageFilter's result is cast to k4.a_2, so any other return type fails with
     * ClassCastException.
     */
    override fun apply(input: Any?): k4.a_2 =
        (target as PackageFilter).invoke(input) as k4.a_2

    /**
     * True when the view is an instance of at least one class in the target array; an empty array
     * gives false.
     */
    override fun b(view: View): Boolean =
        (target as Array<out Class<*>>).any { it.isInstance(view) }

    /**
     * mode picks which object receives the completer, and each branch returns a string label;
     * modes 3, 4, 5, 13 and 18 have their own cases, and every other mode takes the else branch.
     */
    override fun c(completer: v0.h_2): Any? =
        when (mode) {
            3 -> {
                val cameraRepository = target as j0_2
                // Writing e under lock a matches the else branch, which reads and replaces d under
                // the same lock.
                synchronized(cameraRepository.a) {
                    cameraRepository.e = completer
                }
                "CameraRepository-deinit"
            }
            4 -> {
                val settableFuture = target as m0.k_2
                // Unlike mode 3, this store takes no lock.
                settableFuture.p = completer
                "SettableFuture hashCode: " + settableFuture.hashCode()
            }
            5 -> {
                val surfaceOutput = target as m_2
                surfaceOutput.d0 = completer
                "SurfaceOutputImpl close future complete"
            }
            13 -> {
                val executor = target as c2.a_2
                // Here the completer is not stored; it is passed with the executor into a u_2 task
                // run on executor.b.
                executor.b.execute(
                    u_2(
                        1,
                        executor,
                        completer
                    )
                )
                "FetchData for CameraAvailability"
            }
            18 -> {
                val listener = target as l_2
                listener.c = completer
                "RequestCompleteListener[$listener]"
            }
            else -> {
                val cameraX = target as v_2
                // cameraX.n.e() runs before the repository lock is taken.
                cameraX.n.e()
                val cameraRepository = cameraX.a
                val listenableFuture: k4.a_2 = synchronized(cameraRepository.a) {
                    // With no cameras in b, nothing is released: the stored future d is returned,
                    // or h0.k_2.U when d is null.
                    if (cameraRepository.b.isEmpty()) {
                        cameraRepository.d ?: h0.k_2.U
                    } else {
                        // An existing future is reused, so repeated shutdown calls share one
                        // future. A new one comes from mode 3, which stores its completer in
                        // cameraRepository.e under the cameraRepository.a lock.
                        val future = cameraRepository.d ?: ke.a(CallbackAdapter(cameraRepository, 3))
                            .also { cameraRepository.d = it }
                        // Cameras are copied into c before any release starts, and b is cleared at
                        // the end, so a second call takes the empty branch and gets the stored
                        // future.
                        cameraRepository.c.addAll(cameraRepository.b.values)
                        for (camera in cameraRepository.b.values) {
                            // Each camera's release future gets a ReplySuccessTask built from the
                            // repository and that camera.
                            camera.release().a(
                                a7.ReplySuccessTask(5, cameraRepository, camera),
                                rb.a()
                            )
                        }
                        cameraRepository.b.clear()
                        future
                    }
                }
                // The outer completer is handed on only after the release future finishes, and
                // runs on cameraX.d.
                listenableFuture.a(
                    u_2(
                        5,
                        cameraX,
                        completer
                    ),
                    cameraX.d
                )
                "CameraX shutdownInternal"
            }
        }

    /**
     * The task argument is ignored; the target is closed on every call.
     */
    override fun d(task: i4.j_2) {
        (target as c5.e_2).close()
    }

    override fun e(value: Any?) {
        when (mode) {
            // Mode 7 forwards value to an n5.h_2 target; any other mode assumes a kotlinx
            // coroutines internal a_2 target.
            7 -> (target as n5.h_2).invoke(value)
            else -> (target as kotlinx.coroutines.internal.a_2).invoke(value)
        }
    }

    override fun f(imageReader: i1_2) {
        when (mode) {
            2 -> {
                // In mode 2 an IllegalStateException from acquiring is swallowed silently, while
                // mode 14 logs it.
                try {
                    // Images are not expected on this reader, so any acquired one is logged and
                    // closed, returning its buffer to the ImageReader.
                    val acquireLatestImage = imageReader.acquireLatestImage()
                    if (acquireLatestImage != null) {
                        l3.a()
                        ve.i(
                            "CaptureNode",
                            "Discarding ImageProxy which was inadvertently acquired: $acquireLatestImage"
                        )
                        acquireLatestImage.close()
                    }
                } catch (e: IllegalStateException) {
                }
            }
            14 -> {
                val zslControlImpl = target as a2_2
                try {
                    val acquireLatestImage = imageReader.acquireLatestImage()
                    if (acquireLatestImage != null) {
                        // The latest image goes to zslControlImpl.c.h; a null result, meaning no
                        // image is ready, is ignored.
                        zslControlImpl.c.h(acquireLatestImage)
                    }
                } catch (e: IllegalStateException) {
                    ve.c(
                        "ZslControlImpl",
                        "Failed to acquire latest image IllegalStateException = " + e.message
                    )
                }
            }
            else -> {
                val mediaCodecSurfaceProcessor = target as e1_2
                synchronized(mediaCodecSurfaceProcessor.e) {
                    // Counter U is raised under lock e before g handles the reader, so the count
                    // already includes this frame when g runs.
                    mediaCodecSurfaceProcessor.U++
                }
                mediaCodecSurfaceProcessor.g(imageReader)
            }
        }
    }

    override fun g(request: r1_2) {
        (target as TextureRegistry.SurfaceProducer).run {
            // The producer gets a j.e_2 callback wrapping the request with 8, then is sized to the
            // request's resolution before its surface is read.
            setCallback(
                j.e_2(
                    request,
                    8
                )
            )
            val size = request.b
            setSize(size.width, size.height)
            val surface = surface
            // Each call creates a new single-thread executor for the request's result callback,
            // and the d0.d_2 wrapper holds the same surface.
            request.a(
                surface,
                Executors.newSingleThreadExecutor(),
                d0.d_2(
                    surface,
                    2
                )
            )
        }
    }

    override fun h(value: m1_2) {
        (target as f0_2).h(value)
    }

    /**
     * The argument is ignored; target is returned cast to y6.c_2.
     */
    override fun i(argument: y6.b_2): Any? =
        target as y6.c_2

    override fun invoke() {
        (target as CancellationSignal).cancel()
    }

    override fun k(e: Exception) {
        // localizedMessage can be null, in which case e.toString() is passed instead, so the
        // callback always receives a non-null string.
        val localizedMessage = e.localizedMessage
        (target as g6.l_2).invoke(
            localizedMessage ?: e.toString()
        )
    }
}

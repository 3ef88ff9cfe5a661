package com.ralrabex.app.bg

import android.os.Build

// Workaround switches passed to the core at setup.
object Bugs {
    // Enabled on every API level except 26 and 27.
    val fixAndroidStack: Boolean = Build.VERSION.SDK_INT !in 26..27
}

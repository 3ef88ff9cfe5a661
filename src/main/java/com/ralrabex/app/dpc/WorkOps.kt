package com.ralrabex.app.dpc

/**
 * Cross-profile contract: intent action and extras for operations sent to the work profile.
 */
object WorkOps {

    /** Action registered as a cross-profile intent filter by [ProvisioningFinalizer]. */
    const val ACTION_DPC_WORK_OP: String = "com.ralrabex.app.dpc.action.WORK_OP"

    /**
     * EXTRA_OP holds one of the OP_ values below. The other two extras name the target package and
     * APK paths.
     */
    const val EXTRA_OP: String = "ralrabex_dpc_op"
    const val EXTRA_PACKAGE: String = "ralrabex_dpc_package"
    const val EXTRA_APK_PATHS: String = "ralrabex_dpc_apk_paths"

    const val OP_INSTALL: String = "install"
    const val OP_FREEZE: String = "freeze"
    const val OP_UNFREEZE: String = "unfreeze"
    const val OP_WIPE: String = "wipe"

    /** Re-run [ProvisioningFinalizer] in the work profile. */
    const val OP_REFINALIZE: String = "refinalize"
}

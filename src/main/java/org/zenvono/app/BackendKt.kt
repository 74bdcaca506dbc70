@file:JvmName("BackendKt")

package org.zenvono.app

import android.content.Context

/** True once a transfer has stopped (completed, skipped, cancelled, or failed). */
val org.zenvono.core.TransferState.isFinished: Boolean
    get() = this is org.zenvono.core.TransferState.Done ||
        this is org.zenvono.core.TransferState.Skipped ||
        this is org.zenvono.core.TransferState.Cancelled ||
        this is org.zenvono.core.TransferState.Failed

/** True while a transfer is queued or running. */
val org.zenvono.core.TransferState.isActive: Boolean
    get() = this is org.zenvono.core.TransferState.Queued ||
        this is org.zenvono.core.TransferState.Running

/** The core singleton, reachable from any composable via the application context. */
val Context.backend: Backend get() = (applicationContext as ZenvonoApp).backend

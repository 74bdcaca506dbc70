package org.zenvono.app

import android.app.Application

/** The application: holds the one per-process [Backend] that `Context.backend` reaches. */
class ZenvonoApp : Application() {
    val backend: Backend by lazy { Backend(this) }
}

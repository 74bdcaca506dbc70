package org.zenvono.core

/** JNI entry point. The native library is loaded once, on first reference. */
internal object Native {
    /**
     * If the library fails to load, first reference throws and Native stays unusable.
     */
    init {
        System.loadLibrary("zenvono_app_ffi")
    }

    /**
     * JvmStatic makes this a static method, so native code receives the class.
     */
    @JvmStatic
    external fun call(request: String): String
}

package org.zenvono.core

/** Every core call that fails throws this. */
sealed class ZenvonoException : Exception() {
    /**
     * message is non-null here, unlike Exception.message.
     */
    class Failed(val code: String, override val message: String, val trust: TrustPrompt?) :
        ZenvonoException()
}

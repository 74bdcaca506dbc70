package org.zenvono.core

/** Key-value storage for secrets. */
interface SecretStore {
    fun set(key: String, value: String)
    /**
     * Nullable result: null means no value is stored under the key.
     */
    fun get(key: String): String?
    fun remove(key: String)
}

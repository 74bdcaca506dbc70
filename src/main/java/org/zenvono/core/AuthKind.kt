/*
 * Names the two authentication kinds, each with the string used on the wire.
 */
package org.zenvono.core

enum class AuthKind(internal val wire: String) {
    PASSWORD("password"),
    KEY("key"),
}

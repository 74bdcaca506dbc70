/*
 * Tags each protocol-log line as sent, received, info or error, with an internal wire string.
 */
package org.zenvono.core

enum class LogDirection(internal val wire: String) {
    SENT("sent"), RECEIVED("received"), INFO("info"), ERROR("error"),
}

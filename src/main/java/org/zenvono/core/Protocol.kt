/*
 * Names four transfer protocols (SFTP, explicit FTPS, implicit FTPS, FTP), each with an internal
 * camel-case wire string.
 */
package org.zenvono.core

enum class Protocol(internal val wire: String) {
    SFTP("sftp"), FTPS_EXPLICIT("ftpsExplicit"), FTPS_IMPLICIT("ftpsImplicit"), FTP("ftp"),
}

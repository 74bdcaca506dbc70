package org.zenvono.core

/** Whether a transfer uploads to or downloads from the remote. */
enum class TransferDirection(internal val wire: String) { UPLOAD("upload"), DOWNLOAD("download"); }

/*
 * Opens a site's connection, then picks the first path to show.
 */
package org.zenvono.app

import org.zenvono.core.Connection
import org.zenvono.core.Site

internal class ConnectAction(
    private val model: AppModel,
    private val siteId: String,
) {
    suspend operator fun invoke(): Triple<Site, Connection, String> {
        val connection = model.core.connect(siteId)
        val site = model.core.sites().first { it.id == siteId }
        // A blank initialPath falls back to the connection's home path.
        val initial = site.initialPath.takeIf { it.isNotBlank() } ?: connection.home()
        return Triple(site, connection, initial)
    }
}

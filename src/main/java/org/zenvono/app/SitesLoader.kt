/*
 * Fetches the list of saved sites from the core.
 */
package org.zenvono.app

import org.zenvono.core.Site

internal class SitesLoader(private val model: AppModel) {
    suspend operator fun invoke(): List<Site> = model.core.sites()
}

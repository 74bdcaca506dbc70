/*
 * Removes a saved site from core storage by its id.
 */
package org.zenvono.app

import org.zenvono.core.Site

internal class DeleteSiteAction(
    private val model: AppModel,
    private val site: Site,
) {
    suspend operator fun invoke() {
        model.core.deleteSite(site.id)
    }
}

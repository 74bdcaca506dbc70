package org.zenvono.app

import org.zenvono.core.Site

internal class DuplicateSiteAction(
    private val model: AppModel,
    private val site: Site,
) {
    /**
     * Keeps the pinned host key, clears lastConnectedUnix and adds " copy" to the name.
     */
    suspend operator fun invoke(): Site =
        model.core.saveSite(
            site.copy(
                id = "",
                name = site.name + " copy",
                hostKeySha256 = site.hostKeySha256,
                lastConnectedUnix = null,
            ),
            null,
        )
}

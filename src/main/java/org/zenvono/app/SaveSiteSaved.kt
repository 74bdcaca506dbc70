package org.zenvono.app

import org.zenvono.core.Site
import org.zenvono.core.SiteSecrets

/** Persists the site and its secrets, returning the saved record. */
internal suspend fun saveSiteSaved(model: AppModel, site: Site, secrets: SiteSecrets): Site {
    // The site and its secrets are persisted together in one core call.
    return model.core.saveSite(site, secrets)
}

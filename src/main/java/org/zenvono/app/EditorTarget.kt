/*
 * Marks whether the editor creates a new site or edits one.
 */
package org.zenvono.app

import org.zenvono.core.Site

internal sealed interface EditorTarget {
    data object New : EditorTarget
    data class Edit(val site: Site) : EditorTarget
}

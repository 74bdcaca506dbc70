package org.zenvono.app

/** One breadcrumb segment. */
data class Crumb(val label: String, val path: String)

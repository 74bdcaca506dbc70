package org.zenvono.core;

/**
 * Resource IDs for org.zenvono.core.
 * This module has no UI resources.
 */
public final class R {
    private R() {}
}

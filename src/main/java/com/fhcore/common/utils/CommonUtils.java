/*
 * Returns a new random UUID on each call.
 */
package com.fhcore.common.utils;

import java.util.UUID;

public final class CommonUtils {
    public static UUID newUuid() {
        return UUID.randomUUID();
    }
}

/*
 * Converts in both directions between the one-bit dispatcher codes of filter mappings and
 * DispatcherType values.
 */
package com.fensalor.deploy.runtime;

import javax.servlet.DispatcherType;

/**
 * Maps the dispatcher bit of a filter mapping to the servlet DispatcherType: FORWARD 1,
 * REQUEST 2, INCLUDE 4, ERROR 8, ASYNC 16.
 */
public final class DispatcherTypeEnumUtil {
    private DispatcherTypeEnumUtil() {}

    public static DispatcherType int2Enum(int dispatcher) {
        switch (dispatcher) {
        case 1: return DispatcherType.FORWARD;
        case 2: return DispatcherType.REQUEST;
        case 4: return DispatcherType.INCLUDE;
        case 8: return DispatcherType.ERROR;
        case 0x10: return DispatcherType.ASYNC;
        // Only a single bit is accepted. A combined value such as 3 (FORWARD and REQUEST) or 0
        // throws.
        default: throw new IllegalArgumentException("Unknown dispatcher type: " + dispatcher);
        }
    }

    public static int enum2Int(DispatcherType type) {
        switch (type) {
        case FORWARD: return 1;
        case REQUEST: return 2;
        case INCLUDE: return 4;
        case ERROR: return 8;
        // ASYNC is the only constant left for the default branch, so it maps to 16.
        default: return 0x10;
        }
    }
}

package com.fensalor.web.container;

import java.util.ArrayList;
import java.util.List;

/**
 * The constraints of one HTTP method (or of all unlisted methods when method is null) under one
 * URL pattern: allowed roles, exclusion and the allowed transport types as a bit set (1 none,
 * 2 integral, 4 confidential; 0 means no transport guarantee was given, so any is allowed).
 */
class MethodInfo {
    String method;
    List<String> roles = new ArrayList<String>();
    boolean excluded;
    int transportType;

    /**
     * A new entry starts with the settings of other (the unlisted methods), if given.
     */
    MethodInfo(String method, MethodInfo other) {
        // The roles are copied, not shared, so adding roles here leaves other unchanged.
        this.method = method;
        if (other != null) {
            roles.addAll(other.roles);
            excluded = other.excluded;
            transportType = other.transportType;
        }
    }

    /**
     * An auth constraint applies: the method is excluded (empty auth-constraint) or limited to
     * roles.
     */
    boolean isAuthConstrained() {
        return excluded || !roles.isEmpty();
    }

    boolean isTransportAllowed(int type) {
        // A bit test: transportType 6 (integral and confidential) allows type 4 (6 & 4 = 4) but
        // refuses type 1 (6 & 1 = 0).
        return transportType == 0 || (transportType & type) != 0;
    }

    /**
     * The JACC transport name of a type: NONE, INTEGRAL or CONFIDENTIAL.
     */
    static String getTransportTypeString(int type) {
        // Only a single bit has a name; a combined value such as 6 gives null.
        switch (type) {
        case 1:
            return "NONE";
        case 2:
            return "INTEGRAL";
        case 4:
            return "CONFIDENTIAL";
        default:
            return null;
        }
    }
}

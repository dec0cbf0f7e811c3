package com.fensalor.domain.beans;

import java.util.List;

/** The remote view of both beans: where a call ran, and the stateful bean's items. */
public interface Node {
    /** Adds the item (the stateless bean keeps none) and returns the server that ran the call. */
    String add(String item);

    /**
     * The stateless bean always returns an empty list, and the stateful bean returns the items its
     * own instance holds.
     */
    List<String> items();
}

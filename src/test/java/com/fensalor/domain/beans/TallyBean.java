/*
 * A stateful bean that adds each item to its own list and returns the server property; items()
 * hands back that same list, which is serialized with the bean.
 */
package com.fensalor.domain.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.Remote;
import javax.ejb.Stateful;

/** Clustered stateful bean: its items fail over with it. */
@Stateful
@Remote(Node.class)
public class TallyBean implements Serializable {
    private ArrayList<String> items = new ArrayList<String>();

    public String add(String item) {
        items.add(item);
        return System.getProperty("com.fensalor.server.name");
    }

    public List<String> items() {
        return items;
    }
}

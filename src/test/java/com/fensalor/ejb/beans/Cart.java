/*
 * The local business view of CartBean; checkout ends the stateful session.
 */
package com.fensalor.ejb.beans;

import java.util.List;

public interface Cart {
    void add(String item);
    List<String> items();
    void checkout();
}

/*
 * The local business view of CalcBean: sums, echoes, transaction probes, async work and admin-only
 * calls.
 */
package com.fensalor.ejb.beans;

import java.util.concurrent.Future;

public interface Calc {
    int add(int a, int b);
    String echo(String s);
    boolean inTransaction();
    void mandatory();
    Future<String> upperLater(String s);
    String adminOnly();
}

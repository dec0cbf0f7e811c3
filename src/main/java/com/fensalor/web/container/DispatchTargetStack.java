/*
 * Keeps a two-slot history of dispatch targets and their named-dispatch flags. The getters read
 * the older slot.
 */
package com.fensalor.web.container;

import java.io.Serializable;

/**
 * 记录最近两次的分派目标及其是否为命名分派.
 */
public class DispatchTargetStack implements Serializable{
    //记录了最近2次的堆栈信息
    private String[] targets = new String[2];
    private boolean[] namedDispatch = new boolean[2];

    void pushDispatchTarget(String dispatchTarget, boolean isNamedDispatch){
        // Pushing "a" then "b" leaves targets as {"a","b"}, so getLastDispatchTarget returns "a".
        // After a single push it returns null and false.
        targets[0] = targets[1];
        targets[1] = dispatchTarget;

        namedDispatch[0] = namedDispatch[1];
        namedDispatch[1] = isNamedDispatch;
    }

    public String getLastDispatchTarget() {
        return targets[0];
    }

    public boolean isLastNamedDispatch() {
        return namedDispatch[0];
    }
}

/*
 * Holds an ordered list of names plus two flags that mark whether an "other" entry sits before or
 * after them. isOtherExist is true when either flag is set. getNames returns the live list, so
 * changes made through it show here.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;

import java.util.List;

public class OrderedList {
    
    private List<String> names = Utils.newList();
    private boolean isOtherInHead = false;
    private boolean isOtherInFoot = false;
    
    public boolean isOtherExist() {
        return isOtherInHead || isOtherInFoot;
    }
    
    public List<String> getNames() {
        return names;
    }
    public void addName(String name) {
        names.add(name);
    }
    public boolean isOtherInHead() {
        return isOtherInHead;
    }
    public void setOtherInHead(boolean isOtherInHead) {
        this.isOtherInHead = isOtherInHead;
    }
    public boolean isOtherInFoot() {
        return isOtherInFoot;
    }
    public void setOtherInFoot(boolean isOtherInFoot) {
        this.isOtherInFoot = isOtherInFoot;
    }

}

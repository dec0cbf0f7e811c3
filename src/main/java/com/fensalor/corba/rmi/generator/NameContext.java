/*
 * Detects names that differ only in letter case and makes them distinct. put records each name
 * under its lower-cased key, and get changes a name whose key has been seen with two different
 * spellings.
 */
package com.fensalor.corba.rmi.generator;

import java.util.Hashtable;

class NameContext {

    private Hashtable table = new Hashtable();

    public NameContext() {
    }

    public void put(String name) {
        String k = name.toLowerCase();
        Name v = (Name)table.get(k);
        // A different spelling under an existing key marks a collision. An exact repeat leaves the
        // entry, and any collision already marked, as it is.
        if (v != null && !name.equals(v.name))
            v.collisions = true;
        else if (v == null)
            table.put(k, new Name(name, false));
    }

    /**
     * The name must have been put first; otherwise v is null and reading v.collisions throws. On a
     * collision, "_" and the index of each uppercase letter are appended: "Foo" becomes "Foo_0",
     * and the all-lowercase "foo" becomes "foo_".
     */
    public String get(String name) {
        Name v = (Name)table.get(name.toLowerCase());
        String result = name;
        if (v.collisions) {
            int len = name.length();
            boolean allLower = true;
            for (int i = 0; i < len; i++)
                if (Character.isUpperCase(name.charAt(i))) {
                    result = result + "_";
                    result = result + i;
                    allLower = false;
                }
            if (allLower)
                result = result + "_";
        }
        return result;
    }

    public void clear() {
        table.clear();
    }

    private static class Name {
        public String name;
        public boolean collisions;
        
        Name(String name, boolean collisions) {
            this.name = name;
            this.collisions = collisions;
        }
    }

}

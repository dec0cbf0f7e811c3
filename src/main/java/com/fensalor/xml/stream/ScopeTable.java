package com.fensalor.xml.stream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * A map whose bindings live in nested scopes: a binding made in a scope disappears when the scope
 * closes, and the innermost binding of a key wins (also when its value is null). A base scope
 * is always open.
 */
public class ScopeTable {
    /**
     * Innermost scope last; index 0 is the base scope, which is never removed.
     */
    private List<Map<String, String>> scopes = new ArrayList<Map<String, String>>();

    public ScopeTable() {
        scopes.add(new HashMap<String, String>());
    }

    public void openScope() {
        scopes.add(new HashMap<String, String>());
    }

    /**
     * Drops the innermost scope; the base scope stays.
     */
    public void closeScope() {
        // With only the base scope open this does nothing, so extra closes cannot empty the list.
        if (scopes.size() > 1)
            scopes.remove(scopes.size() - 1);
    }

    /**
     * The number of scopes opened and not yet closed.
     */
    public int getDepth() {
        return scopes.size() - 1;
    }

    public void put(String key, String value) {
        // Binds in the innermost scope, hiding outer bindings of the key until this scope closes.
        scopes.get(scopes.size() - 1).put(key, value);
    }

    public String get(String key) {
        for (int i = scopes.size() - 1; i >= 0; i--) {
            Map<String, String> scope = scopes.get(i);
            // containsKey rather than a null test, so a null bound in an inner scope hides outer
            // values.
            if (scope.containsKey(key))
                return scope.get(key);
        }
        return null;
    }

    /**
     * All non-null values bound to key in the open scopes, innermost first.
     */
    public Collection<String> getAll(String key) {
        // Keeps innermost-first order and drops repeats; e.g. "a" bound in two scopes is listed
        // once.
        Collection<String> values = new LinkedHashSet<String>();
        for (int i = scopes.size() - 1; i >= 0; i--) {
            // Unlike get, a null binding is passed over and outer scopes still count.
            String value = scopes.get(i).get(key);
            if (value != null)
                values.add(value);
        }
        return values;
    }
}

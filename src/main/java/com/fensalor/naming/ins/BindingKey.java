package com.fensalor.naming.ins;

import org.omg.CosNaming.NameComponent;

/**
 * Map key for one name component: two keys are equal when both id and kind
 * are equal.
 */
public final class BindingKey {
    public final NameComponent name;
    private final int hash;

    public BindingKey(NameComponent name) {
        this.name = name;
        // Computed once. NameComponent fields are public, so changing id or kind afterwards breaks
        // map lookups. A null id or kind throws here.
        this.hash = name.id.hashCode() * 31 + name.kind.hashCode();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof BindingKey))
            return false;
        NameComponent other = ((BindingKey)obj).name;
        return name.id.equals(other.id) && name.kind.equals(other.kind);
    }

    public int hashCode() {
        return hash;
    }
}

package com.fensalor.ejb.persistence;

import com.fensalor.ejb.container.Component;

/**
 * The <code>EntityWrapper</code> represents a runtime entity bean.
 * It can be used to store an entity bean in a hash set before the entity bean
 * is created. Compared with Component, EntityWrapper does not need to know its
 * corresponding container. Two EntityWrappers are equal if they wrap
 * equal primary keys.
 */
public final class EntityWrapper {

    private Object key;
    private Component comp;

    /**
     * A key-only wrapper has a null component until setComponent is called.
     */
    public EntityWrapper(Object key) {
        this.key = key;
    }

    public EntityWrapper(Component comp) {
        this.comp = comp;
        this.key = comp.getKey();
    }

    public Component getComponent() {
        return comp;
    }

    public void setComponent(Component comp) {
        this.comp = comp;
    }

    public Object getPrimaryKey() {
        return key;
    }

    /**
     * Equality and hashCode depend only on the primary key, and the component is ignored. The key
     * must be non-null for equals and hashCode to work.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (o == this) {
            return true;
        } else if (o instanceof EntityWrapper) {
            return key.equals(((EntityWrapper) o).getPrimaryKey());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}

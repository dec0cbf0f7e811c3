/*
 * An entity stored in table JPA_ITEM, keyed by the int id given at construction; only the name
 * changes afterwards.
 */
package com.fensalor.persistence.beans;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "JPA_ITEM")
public class Item {
    @Id
    private int id;
    private String name;

    /**
     * The no-argument constructor lets JPA create instances when it loads rows.
     */
    public Item() {
    }

    public Item(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

/*
 * Serves a CosNaming binding iterator over a copy of a binding table made at construction, so
 * later changes to the source map do not show here. next_one hands out bindings one at a time and
 * next_n hands them out in batches, both drawing on the same iterator and count of remaining
 * entries. destroy deactivates this servant in the POA it was given. Bindings come out in the
 * copied HashMap's order, which is not defined.
 */
package com.fensalor.naming.ins;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingHolder;
import org.omg.CosNaming.BindingIteratorPOA;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.PortableServer.POA;

public class TransientBindingIterator extends BindingIteratorPOA {
    private POA nsPOA;
    private Map<BindingKey, BindingValue> table;
    private Iterator<BindingValue> iterator;
    private int currentSize;
    private boolean local = false;

    /**
     * @param table BindingIterator 是对 binding 的快照。为此，初始化的时候
     * 会复制 Binding 映射表。
     */
    public TransientBindingIterator(POA poa, Map<BindingKey, BindingValue> table) {
        this(poa, table, false);
    }

    public TransientBindingIterator(POA poa,
                                    Map<BindingKey, BindingValue> table,
                                    boolean local) {
        nsPOA = poa;
        this.table = new HashMap<>(table);
        iterator = this.table.values().iterator();
        // This counts the bindings not yet returned and caps each batch size in list.
        currentSize = this.table.size();
        this.local = local;
    }

    /**
     * @param b 获取下一个 Binding；没有时返回 false，并放入一个空的 Binding。
     */
    public final boolean next_one(BindingHolder b) {
        if (iterator.hasNext()) {
            BindingValue value = iterator.next();
            b.value = value.binding();
            currentSize--;
            return true;
        }
        // When no bindings are left, the holder still gets a binding with an empty name, so it is
        // never left null.
        b.value = new Binding(new NameComponent[0], BindingType.nobject);
        return false;
    }

    /**
     * @param how_many 要取得的 Binding 的最大值
     * @param blh 将在这里返回 Binding
     */
    public synchronized boolean next_n(int how_many, BindingListHolder blh) {
        // A request for zero bindings is rejected with BAD_PARAM before list runs.
        if (how_many == 0)
            throw new BAD_PARAM();
        return list(how_many, blh);
    }

    public boolean list(int how_many, BindingListHolder blh) {
        // For example, with 5 left and how_many 3, three bindings are returned and 2 remain. A
        // second call for 3 returns those 2, and the next call returns an empty array and false.
        int numberToGet = Math.min(currentSize, how_many);
        Binding[] bl = new Binding[numberToGet];
        int i;
        for (i = 0; i < numberToGet; i++) {
            if (!iterator.hasNext())
                break;
            BindingValue value = iterator.next();
            bl[i] = value.binding();
            currentSize--;
        }
        // When nothing is left, the holder gets an empty array rather than null, and the method
        // returns false.
        if (i == 0) {
            blh.value = new Binding[0];
            return false;
        }
        blh.value = bl;
        return true;
    }

    public boolean hasMore() {
        return iterator.hasNext();
    }

    public synchronized void destroy() {
        try {
            // servant_to_id finds an id only for a servant active in nsPOA, and any failure here
            // is ignored.
            byte[] oid = nsPOA.servant_to_id(this);
            if (oid != null)
                nsPOA.deactivate_object(oid);
        } catch (Exception ex) {}
    }
}

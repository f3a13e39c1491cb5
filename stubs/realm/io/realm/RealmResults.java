// Stand-in for Realm's RealmResults (stubs/realm replaces the Realm database, which can't run on the JVM).
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A fixed snapshot of query, sort or link results.
 */
public class RealmResults<E> extends AbstractList<E> {
    private final List<E> items;

    RealmResults(Collection<E> items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    public E first() {
        return items.get(0);
    }
}

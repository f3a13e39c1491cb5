// Stand-in for Realm's RealmList (stubs/realm replaces the Realm database, which can't run on the JVM).
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list field of a model. It may be read on one thread while a transaction on another adds to it.
 */
public class RealmList<E> extends AbstractList<E> {
    private final List<E> items = new CopyOnWriteArrayList<>();

    public RealmList() {
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int index, E element) {
        items.add(index, element);
    }

    @Override
    public E set(int index, E element) {
        return items.set(index, element);
    }

    @Override
    public E remove(int index) {
        return items.remove(index);
    }

    public E first() {
        return items.get(0);
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(items);
    }

    /**
     * Returns the items ordered by the named field; the list keeps its own order.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(final String fieldName, Sort sortOrder) {
        List<E> sorted = new ArrayList<>(items);
        Comparator<E> byField = Comparator.comparing(item -> (Comparable) Realm.readField(item, fieldName),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        Collections.sort(sorted, sortOrder == Sort.DESCENDING ? byField.reversed() : byField);
        return new RealmResults<>(sorted);
    }
}

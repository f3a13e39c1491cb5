// Stand-in for Realm's RealmQuery (stubs/realm replaces the Realm database, which can't run on the JVM).
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/**
 * Conditions on named fields, joined by AND unless or() stands between two of them.
 */
public class RealmQuery<E> {
    private final List<E> source;
    private Predicate<E> condition;
    private boolean orNext;

    RealmQuery(Collection<E> source) {
        this.source = new ArrayList<>(source);
    }

    public RealmQuery<E> equalTo(final String fieldName, final String value) {
        Predicate<E> test = item -> value != null && value.equals(Realm.readField(item, fieldName));
        condition = condition == null ? test : orNext ? condition.or(test) : condition.and(test);
        orNext = false;
        return this;
    }

    public RealmQuery<E> or() {
        orNext = true;
        return this;
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (E item : source) {
            if (condition == null || condition.test(item)) {
                found.add(item);
            }
        }
        return new RealmResults<>(found);
    }

    public E findFirst() {
        RealmResults<E> found = findAll();
        return found.isEmpty() ? null : found.first();
    }
}

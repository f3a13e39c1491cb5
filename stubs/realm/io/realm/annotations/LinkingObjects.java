// Stand-in for Realm's @LinkingObjects (stubs/realm replaces the Realm database, which can't run on the JVM).
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a RealmResults field that the store fills at each commit with the stored objects whose field
 * named by value() is, or lists, the annotated object.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LinkingObjects {
    String value();
}

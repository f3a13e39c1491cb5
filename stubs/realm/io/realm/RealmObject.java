// Stand-in for Realm's RealmObject (stubs/realm replaces the Realm database, which can't run on the JVM).
package io.realm;

/**
 * Base of the stored model classes. It holds no fields, since models are read by reflection.
 */
public abstract class RealmObject {
}

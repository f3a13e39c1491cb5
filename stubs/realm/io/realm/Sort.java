// Stand-in for Realm's Sort (stubs/realm replaces the Realm database, which can't run on the JVM).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}

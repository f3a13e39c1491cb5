/*
 * Realm-stored auth token with its expiration time kept as a string.
 */
package mobile.etix.com.tututixscanner.models;

import io.realm.RealmObject;

public class AuthToken extends RealmObject {
	public String token;
	public String expirationTime8601;
}

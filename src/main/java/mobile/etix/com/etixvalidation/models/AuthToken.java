package mobile.etix.com.etixvalidation.models;

import io.realm.RealmObject;

/**
 * Auth token object to hold the Auth token from the API
 */
public class AuthToken extends RealmObject {
    /**
     * Token from the API.
     */
    public String token;

    /**
     * Kept as text; nothing here parses or checks it.
     */
    public String expirationTime8601;
}

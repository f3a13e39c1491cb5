package mobile.etix.com.etixvalidation.models;

/**
 * All key fields are kept as plain strings; nothing here parses expiration.
 */
public class ApiKey {
    public String apiKey;
    public String apiKeyType;
    public String expiration;
}

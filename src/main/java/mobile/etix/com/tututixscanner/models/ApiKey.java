/*
 * Plain holder for an API key, its type and its expiration text.
 */
package mobile.etix.com.tututixscanner.models;

public class ApiKey {
	public String apiKey;
	public String apiKeyType;

	public String expiration;
}

/*
 * Passes the auth token and API key through unchanged unless their flags are set; with the token
 * flag on, only the first getAuthToken call returns a substitute.
 */
package mobile.etix.com.tututixscanner.managers.authentication;

public class MockingHelper {

    private boolean mockAuthToken = false;
    private boolean mockApiKey = false;

    private int authTokenCounter = 0;

    public String getAuthToken(String authToken) {
        String newToken = (mockAuthToken && authTokenCounter == 0) ? "BAD_TOKEN" : authToken;
        authTokenCounter++;
        return newToken;
    }

    public String getApiKey(String apiKey) {
        return (mockApiKey) ? "MOCK_BAD_KEY" : apiKey;
    }
}

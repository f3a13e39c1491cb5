/*
 * Swaps in a fixed bad auth token or API key when its flags are set, so failure handling can be
 * exercised. Both flags start false, so both methods return their input unchanged.
 */
package mobile.etix.com.etixvalidation.managers.authentication;

public class MockingHelper {
    private boolean mockAuthToken;
    private boolean mockApiKey;

    public MockingHelper() {
        mockAuthToken = false;
        mockApiKey = false;
    }

    private int authTokenCounter = 0;
    public String getAuthToken(String countingToken) {
        String authToken = countingToken;
        // Only the first call on an instance can be swapped, because the counter grows on every
        // call; e.g. with the flag set, call 0 returns BAD_TOKEN and call 1 returns the real
        // token.
        if (mockAuthToken && authTokenCounter == 0) {
            authToken = "BAD_TOKEN";
        }
        authTokenCounter++;
        return authToken;
    }

    public String getApiKey(String apiKey) {
        String key = apiKey;
        if (mockApiKey) {
            key = "MOCK_BAD_KEY";
        }
        return key;
    }
}

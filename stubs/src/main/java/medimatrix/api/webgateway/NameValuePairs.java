/*
 * Stand-in for the medimatrix API library, which no registry serves: only the members this
 * application calls.
 */
package medimatrix.api.webgateway;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of one API call.
 */
public class NameValuePairs {

    private final Map<String, String> pairs = new LinkedHashMap<>();

    public void addPair(String name, String value) {
        pairs.put(name, value);
    }

    public Map<String, String> getPairs() {
        return pairs;
    }
}

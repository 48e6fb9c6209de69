/*
 * Stand-in for the medimatrix API library, which no registry serves: only the members this
 * application calls.
 */
package medimatrix.api.webgateway;

import java.io.Serializable;

/**
 * The reply to an API call, sent as a Java-serialized object.
 */
public class APIResponse implements Serializable {

    private final Object data;

    public APIResponse(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}

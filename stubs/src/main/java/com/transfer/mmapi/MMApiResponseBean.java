/*
 * Stand-in for the mmapi transfer library, which no registry serves: a bean with the members this
 * application calls.
 */
package com.transfer.mmapi;

import java.io.Serializable;

/**
 * The API server's answer to a message that returns no record.
 */
public class MMApiResponseBean implements Serializable {

    private final String message;

    public MMApiResponseBean(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

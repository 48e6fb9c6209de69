/*
 * Stand-in for the webi logging library, which no registry serves: only the members this
 * application calls.
 */
package com.webi.logging;

/**
 * A logger of its own, kept out of the LogManager so that the JVM's shutdown reset leaves its
 * handlers open for the last lines of a stopping container.
 */
public class Logger extends java.util.logging.Logger {

    public Logger(String name) {
        super(name, null);
    }
}

/* Stand-in for the ELSTER COALA client library: the checked exception of its methods. */
package de.elster.client.util;

public class ElsterException extends Exception {

    public ElsterException(String message) {
        super(message);
    }
}

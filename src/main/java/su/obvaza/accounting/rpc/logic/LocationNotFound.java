/*
 * Thrown by doWork when no configured location accepts a connection.
 */
package su.obvaza.accounting.rpc.logic;

public class LocationNotFound extends Exception {
    private static final long serialVersionUID = 1L;
    public LocationNotFound() {
        super("Location not found");
    }
}

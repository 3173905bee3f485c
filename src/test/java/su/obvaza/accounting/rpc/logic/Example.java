/*
 * Command-line demo that gives each client kind a comma-separated location list and prints the
 * remote address reached, or the error message.
 */
package su.obvaza.accounting.rpc.logic;

import java.util.Arrays;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.transport.TSocket;

// usage: Example LOGIC_LOCATIONS ADMIN_LOCATIONS, each a comma-separated list of host:port or host:port:timeout
public class Example {

    public static void main(String[] args) {
        // Fewer than two arguments end main with ArrayIndexOutOfBoundsException; with only one,
        // the logic client still runs first.
        run(new LogicClient(), args[0]);
        run(new AdminLogicClient(), args[1]);
    }

    private static <C extends TServiceClient> void run(AbstractAccountingClient<C> client, String locations) {
        String name = client.getClass().getSimpleName();
        client.setLocations(Arrays.asList(locations.split(",")));
        try {
            Object address = client.doWork(c -> ((TSocket) c.getInputProtocol().getTransport()).getSocket().getRemoteSocketAddress());
            System.out.println(name + " reached " + address);
        } catch (LocationNotFound | TException e) {
            System.out.println(name + ": " + e.getMessage());
        }
    }
}

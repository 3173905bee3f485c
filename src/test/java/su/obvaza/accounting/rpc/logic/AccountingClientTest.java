/*
 * Tests the failover clients against stub Thrift servers started on ports chosen at runtime. Each
 * test gives a LogicClient or AdminLogicClient a location list and calls doWork with a function
 * that returns the port its socket reached. The returned number therefore shows which location was
 * used. A port from freePort with no server on it serves as a dead location.
 */
package su.obvaza.accounting.rpc.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.server.TServer;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.junit.Test;

public class AccountingClientTest {

    /**
     * Binding port 0 lets the OS pick an unused port; the socket is closed on return, so nothing
     * listens there unless a stub server is started on it.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    // the Work of these tests: the port the connected client reached
    private static int port(TServiceClient client) {
        // getPort is the remote port, so the result is the server's port; the cast assumes the
        // client's input transport is a bare TSocket.
        return ((TSocket) client.getInputProtocol().getTransport()).getSocket().getPort();
    }

    @Test
    public void logicClientReachesFirstLiveLocationAndFailsOverToNext() throws Exception {
        int first = freePort();
        TServer firstServer = StubAccountingServer.startLogic(first);
        int second = freePort();
        TServer secondServer = StubAccountingServer.startLogic(second);
        LogicClient client = new LogicClient();
        // Order matters: the dead port is tried first and skipped, so the first call returns
        // first; ":1000" adds the optional third field that Example's usage calls a timeout.
        client.setLocations(Arrays.asList("localhost:" + freePort(), "localhost:" + first + ":1000", "localhost:" + second));
        try {
            assertEquals(first, client.doWork(AccountingClientTest::port));
            firstServer.stop();
            // Waiting until the server reports it has stopped ensures the next call meets a closed
            // server, not one still accepting.
            while (firstServer.isServing()) {
                Thread.sleep(10);
            }
            // The first call after the stop is expected to throw rather than move straight on to
            // second; only a later call reaches second.
            assertThrows(TTransportException.class, () -> client.doWork(AccountingClientTest::port));
            // a call that fails after the socket is opened is thrown to the caller, and its socket is closed
            TTransport[] opened = new TTransport[1];
            assertThrows(TException.class, () -> client.doWork(c -> {
                opened[0] = c.getInputProtocol().getTransport();
                throw new TException("call failed");
            }));
            assertFalse(opened[0].isOpen());
            assertEquals(second, client.doWork(AccountingClientTest::port));
        } finally {
            // Runs even when an assertion fails, so neither server thread outlives the test.
            firstServer.stop();
            secondServer.stop();
        }
    }

    @Test
    public void adminLogicClientWorksOnAdminService() throws Exception {
        int port = freePort();
        TServer server = StubAccountingServer.startAdmin(port);
        AdminLogicClient client = new AdminLogicClient();
        client.setLocations(Arrays.asList("localhost:" + port));
        try {
            assertEquals(port, client.doWork(AccountingClientTest::port));
        } finally {
            server.stop();
        }
    }

    /**
     * Both locations are unused ports, so no location connects and doWork must throw
     * LocationNotFound.
     */
    @Test(expected = LocationNotFound.class)
    public void noLiveLocationThrowsLocationNotFound() throws Exception {
        LogicClient client = new LogicClient();
        client.setLocations(Arrays.asList("localhost:" + freePort(), "localhost:" + freePort()));
        client.doWork(AccountingClientTest::port);
    }
}

package su.obvaza.accounting.rpc.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.server.TServer;
import org.apache.thrift.transport.TSocket;
import org.junit.Test;

public class AccountingClientTest {

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    // the Work of these tests: the port the connected client reached
    private static int port(TServiceClient client) {
        return ((TSocket) client.getInputProtocol().getTransport()).getSocket().getPort();
    }

    @Test
    public void logicClientReachesFirstLiveLocationAndFailsOverToNext() throws Exception {
        int first = freePort();
        TServer firstServer = StubAccountingServer.startLogic(first);
        int second = freePort();
        TServer secondServer = StubAccountingServer.startLogic(second);
        LogicClient client = new LogicClient();
        client.setLocations(Arrays.asList("localhost:" + freePort(), "localhost:" + first + ":1000", "localhost:" + second));
        try {
            assertEquals(first, client.doWork(AccountingClientTest::port));
            firstServer.stop();
            assertNull(client.doWork(AccountingClientTest::port));
            assertEquals(second, client.doWork(AccountingClientTest::port));
        } finally {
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

    @Test(expected = LocationNotFound.class)
    public void noLiveLocationThrowsLocationNotFound() throws Exception {
        LogicClient client = new LogicClient();
        client.setLocations(Arrays.asList("localhost:" + freePort(), "localhost:" + freePort()));
        client.doWork(AccountingClientTest::port);
    }
}

// Stand-in for the accounting logic server, another program that can't be had here.
// It serves AccountingLogicService and AccountingAdminLogicService, each on its own port.
package su.obvaza.accounting.rpc.logic;

import org.apache.thrift.TProcessor;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

import su.obvaza.accounting.rpc.logic.thriftapi.AccountingAdminLogicService;
import su.obvaza.accounting.rpc.logic.thriftapi.AccountingLogicService;

public class StubAccountingServer {

    static class Handler implements AccountingLogicService.Iface, AccountingAdminLogicService.Iface {
    }

    public static TServer startLogic(int port) throws TTransportException {
        return start(new AccountingLogicService.Processor<>(new Handler()), port);
    }

    public static TServer startAdmin(int port) throws TTransportException {
        return start(new AccountingAdminLogicService.Processor<>(new Handler()), port);
    }

    private static TServer start(TProcessor processor, int port) throws TTransportException {
        TServer server = new TThreadPoolServer(new TThreadPoolServer.Args(new TServerSocket(port)).processor(processor));
        new Thread(server::serve).start();
        while (!server.isServing()) {
            Thread.yield();
        }
        return server;
    }

    // usage: StubAccountingServer LOGIC_PORT ADMIN_PORT
    public static void main(String[] args) throws TTransportException {
        startLogic(Integer.parseInt(args[0]));
        startAdmin(Integer.parseInt(args[1]));
        System.out.println("Serving logic on " + args[0] + ", admin on " + args[1]);
    }
}

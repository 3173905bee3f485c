/*
 * Binds the shared failover connection logic to the main accounting service client.
 */
package su.obvaza.accounting.rpc.logic;

import org.apache.thrift.protocol.TProtocol;

import su.obvaza.accounting.rpc.logic.thriftapi.AccountingLogicService;

public class LogicClient extends AbstractAccountingClient<AccountingLogicService.Client> {

    @Override
    protected AccountingLogicService.Client getClient(TProtocol protocol) {
        return new AccountingLogicService.Client(protocol);
    }
}

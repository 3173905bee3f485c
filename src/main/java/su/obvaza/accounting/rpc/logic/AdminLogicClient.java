/*
 * Binds the shared failover connection logic to the admin service client type.
 */
package su.obvaza.accounting.rpc.logic;

import org.apache.thrift.protocol.TProtocol;

import su.obvaza.accounting.rpc.logic.thriftapi.AccountingAdminLogicService;

public class AdminLogicClient extends AbstractAccountingClient<AccountingAdminLogicService.Client> {

    @Override
    protected AccountingAdminLogicService.Client getClient(TProtocol protocol) {
        return new AccountingAdminLogicService.Client(protocol);
    }
}

namespace java su.obvaza.accounting.rpc.logic.thriftapi

service AccountingLogicService {
}

service AccountingAdminLogicService {
}

package com.garterel.domainsplice.collection.alerting.tableapi

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpStatement

//workaround for using generics
private class UpdateCiTypeToken : TypeBase<HttpStatement>()

/*
 * Names the kind of each money movement written to transactions.log.
 */
package com.obtenix.lse.security

enum class TransactionType {
    TAX_COLLECTED,
    CHECK_CREATE,
    CHECK_REDEEM,
    ADMIN_ADD,
    ADMIN_REMOVE,
    ADMIN_SET,
    PAY_SENT
}

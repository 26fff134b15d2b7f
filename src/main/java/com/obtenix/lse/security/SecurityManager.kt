package com.obtenix.lse.security

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Rounding and bounds for every amount and balance. Amounts are kept in cents, so the maximum is
 * small enough that a cent still counts exactly in a Double.
 */
object SecurityManager {

    const val MAX_BALANCE = 1_000_000_000_000.0

    sealed class AmountResult {
        object VALID : AmountResult()
        object NOT_FINITE : AmountResult()
        /** Not above zero for an amount, below zero for a balance. */
        object TOO_SMALL : AmountResult()
        object TOO_LARGE : AmountResult()
    }

    /**
     * Rounds to cents, half up, from the decimal text of the value, so 1.005 becomes 1.01. NaN and
     * the infinities come back unchanged for validation to refuse.
     */
    fun round(value: Double): Double {
        if (!value.isFinite()) return value
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toDouble()
    }

    fun validateAmount(amount: Double): AmountResult = when {
        !amount.isFinite() -> AmountResult.NOT_FINITE
        amount <= 0.0 -> AmountResult.TOO_SMALL
        amount > MAX_BALANCE -> AmountResult.TOO_LARGE
        else -> AmountResult.VALID
    }

    fun validateBalance(balance: Double): AmountResult = when {
        !balance.isFinite() -> AmountResult.NOT_FINITE
        balance < 0.0 -> AmountResult.TOO_SMALL
        balance > MAX_BALANCE -> AmountResult.TOO_LARGE
        else -> AmountResult.VALID
    }

    fun secureAdd(a: Double, b: Double): Double = round(a + b).coerceIn(0.0, MAX_BALANCE)

    fun secureSubtract(a: Double, b: Double): Double = round(a - b).coerceIn(0.0, MAX_BALANCE)
}

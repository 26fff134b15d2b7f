/*
 * Computes a percentage tax on transfers and checks from the configured rate, and records each
 * positive tax in a running total and the transaction log. The total is held only in memory in an
 * atomic reference, so it starts at zero on each new instance and after resetTaxCollected.
 * isExempt only reads a permission; neither apply method checks it.
 */
package com.obtenix.lse

import com.obtenix.lse.security.SecurityManager
import com.obtenix.lse.security.TransactionType

import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

import org.bukkit.entity.Player

class TaxManager(private val plugin: LSEPlugin) {
    
    private val totalTaxCollected = AtomicReference(0.0)
    
    fun calculateTax(amount: Double): Double {
        if (!plugin.configManager.taxEnabled) return 0.0
        if (plugin.configManager.taxRate <= 0.0) return 0.0
        
        // The rate is a percent: amount 200 at rate 5 gives 200 * 5 / 100 = 10.0 before rounding.
        val tax = amount * plugin.configManager.taxRate / 100.0
        return SecurityManager.round(tax)
    }
    
    fun applyTransferTax(senderId: UUID, amount: Double): Double {
        val tax = calculateTax(amount)
        if (tax > 0) {
            // updateAndGet retries on contention, so concurrent additions are not lost.
            totalTaxCollected.updateAndGet { it + tax }
            plugin.transactionLogger.logSimple(
                TransactionType.TAX_COLLECTED,
                senderId,
                null,
                tax,
                success = true
            )
        }
        return tax
    }
    
    fun applyCheckTax(creatorId: UUID, amount: Double): Double {
        // Check tax also requires this separate flag on top of the general tax settings in
        // calculateTax.
        if (!plugin.configManager.taxAppliesToChecks) return 0.0
        
        val tax = calculateTax(amount)
        if (tax > 0) {
            totalTaxCollected.updateAndGet { it + tax }
            plugin.transactionLogger.logSimple(
                TransactionType.TAX_COLLECTED,
                creatorId,
                null,
                tax,
                success = true
            )
        }
        return tax
    }
    
    fun getTotalTaxCollected(): Double {
        return totalTaxCollected.get()
    }
    
    fun resetTaxCollected() {
        totalTaxCollected.set(0.0)
    }
    
    fun isExempt(player: Player): Boolean {
        return player.hasPermission("lse.tax.exempt")
    }
}

package com.obtenix.lse.security

import com.obtenix.lse.LSEPlugin
import java.io.File
import java.io.FileWriter
import java.time.Instant
import java.util.Locale
import java.util.UUID

/**
 * Appends one line per money movement to transactions.log in the data folder, flushed as it is
 * written.
 */
class TransactionLogger(plugin: LSEPlugin) {

    private val writer = FileWriter(File(plugin.dataFolder.apply { mkdirs() }, "transactions.log"), true).buffered()

    @Synchronized
    fun logSimple(type: TransactionType, from: UUID?, to: UUID?, amount: Double, success: Boolean) {
        val amountText = String.format(Locale.ROOT, "%.2f", amount)
        writer.write("${Instant.now()} $type from=${from ?: "-"} to=${to ?: "-"} amount=$amountText success=$success")
        writer.newLine()
        writer.flush()
    }

    @Synchronized
    fun close() {
        writer.close()
    }
}

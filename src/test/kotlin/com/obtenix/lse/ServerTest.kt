/*
 * Gives each test a new server over a JUnit temporary folder and loads the compiled plugin from
 * target/classes. Everything printed goes into one buffer. Subclasses drive the server with
 * console lines and read the results back.
 */
package com.obtenix.lse

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import standin.StandInServer

/** Loads the built plug-in into the stand-in server on a temporary folder, as the server's console does. */
abstract class ServerTest {
    @TempDir
    lateinit var folder: File
    val output = ByteArrayOutputStream()
    lateinit var server: StandInServer
    lateinit var plugin: LSEPlugin
    val dataFolder get() = File(folder, "plugins/LilendsSimpleEconomy")

    @BeforeEach
    fun start() {
        server = StandInServer(folder, PrintStream(output, true))
        plugin = server.load(File("target/classes")) as LSEPlugin
    }

    @AfterEach
    fun stop() = server.stop()

    /** Runs console lines and returns what they printed. */
    fun run(vararg lines: String): String {
        // Clearing first means the returned text holds only what these lines printed.
        output.reset()
        lines.forEach(server::execute)
        return output.toString()
    }

    /**
     * Each expected string only has to appear somewhere in the output, not match it whole.
     */
    fun says(line: String, vararg expected: String): String = run(line).also { printed ->
        expected.forEach { assertTrue(it in printed, "\"$line\" should print \"$it\", printed:\n$printed") }
    }

    fun balance(name: String) = plugin.balanceManager.getBalance(server.getOfflinePlayerIfCached(name)!!.uniqueId)

    fun log() = File(dataFolder, "transactions.log").readText()
}

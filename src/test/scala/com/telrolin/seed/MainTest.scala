/*
 * Runs Main in a separate JVM, waits for a marker in its combined log output, terminates the
 * process and checks the log for orderly leave and shutdown messages.
 */
package com.telrolin.seed

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.TimeUnit

import org.junit.Assert._
import org.junit.Test

class MainTest {
  def freePort = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }

  /** Runs Main on `port` seeded by `seed`; once `ready` is logged, sends SIGTERM and returns the output. */
  def stopNode(port: Int, seed: Int, ready: String) = {
    val log = File.createTempFile("node", ".log")
    // Reusing the current java binary and classpath lets the child JVM load Main from the test
    // build.
    val node = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
      "-cp", System.getProperty("java.class.path"),
      s"-Dakka.remote.netty.tcp.port=$port",
      s"-Dakka.cluster.seed-nodes.0=akka.tcp://application@127.0.0.1:$seed",
      "com.telrolin.seed.Main").redirectErrorStream(true).redirectOutput(log).start()
    def output = new String(Files.readAllBytes(log.toPath))
    // If the marker never appears within 30 seconds, the node is still destroyed and its output is
    // checked anyway.
    val deadline = System.currentTimeMillis + 30000
    while (!output.contains(ready) && System.currentTimeMillis < deadline) Thread.sleep(200)
    node.destroy()
    assertTrue(node.waitFor(20, TimeUnit.SECONDS))
    output
  }

  @Test def leavesTheClusterOnSigterm() {
    val port = freePort
    // The seed is the node's own port, so the node forms its own cluster and reaches Up.
    val output = stopNode(port, port, "to [Up]")
    assertTrue(output, output.contains("as [Leaving]") && output.contains("Remoting shut down"))
  }

  @Test def shutsDownWhenTheLeaveTimesOut() {
    // Two separate free ports mean nothing answers at the seed, so the node only sends InitJoin
    // and never becomes a member.
    val output = stopNode(freePort, freePort, "InitJoin")
    assertTrue(output, output.contains("Remoting shut down"))
  }
}

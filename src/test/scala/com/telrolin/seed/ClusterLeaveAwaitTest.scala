/*
 * Checks that ClusterLeaveAwait, used as an awaitable, stays incomplete while this node is a
 * cluster member and completes once awaitLeave removes the node.
 */
package com.telrolin.seed

import java.util.concurrent.{CountDownLatch, TimeUnit, TimeoutException}

import akka.actor.ActorSystem
import akka.cluster.Cluster
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Await
import scala.concurrent.duration._

class ClusterLeaveAwaitTest {
  @Test def completesOnceThisNodeIsRemoved() {
    // Port 0 picks any free port, and the empty seed list keeps the node from joining anything on
    // its own.
    val system = ActorSystem("application", ConfigFactory.parseString(
      "akka.remote.netty.tcp.port = 0\nakka.cluster.seed-nodes = []").withFallback(ConfigFactory.load()))
    val cluster = Cluster(system)
    val up = new CountDownLatch(1)
    cluster.registerOnMemberUp(up.countDown())
    cluster join cluster.selfAddress
    assertTrue(up.await(20, TimeUnit.SECONDS))
    // The 200 ms wait must time out, proving nothing completes before the leave.
    try { Await.ready(ClusterLeaveAwait, 200.millis); fail() } catch { case _: TimeoutException => }
    ClusterLeaveAwait.awaitLeave(system, 20.seconds)
    // Duration.Zero requires that completion has already happened when awaitLeave returns.
    Await.result(ClusterLeaveAwait, Duration.Zero)
    system.shutdown()
  }
}

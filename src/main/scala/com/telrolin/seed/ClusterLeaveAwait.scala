/*
 * Lets a caller block until this node has been removed from the Akka cluster. awaitLeave
 * subscribes a tracking actor to MemberRemoved events, then asks the cluster to remove this node.
 * The actor opens a shared one-shot latch when the removed address is this node's own, which
 * releases ready.
 */
package com.telrolin.seed

import java.util.concurrent.{CountDownLatch, TimeoutException}

import akka.actor.{Actor, ActorLogging, ActorSystem, Props}
import akka.cluster.Cluster
import akka.cluster.ClusterEvent.{InitialStateAsEvents, MemberRemoved}

import scala.concurrent.{Await, Awaitable, CanAwait}
import scala.concurrent.duration.{Duration, FiniteDuration}

/** Awaitable that completes once this node has been removed from the cluster. */
object ClusterLeaveAwait extends Awaitable[Unit] {
  /**
   * With a count of one, the first countDown opens the latch for good and later waits return at
   * once.
   */
  private val latch = new CountDownLatch(1)
  private[seed] def countDown() = latch.countDown()

  def ready(atMost: Duration)(implicit permit: CanAwait) = {
    atMost match {
      // A false return means time ran out before removal; with 8 seconds and no event, this
      // throws.
      case f: FiniteDuration => if (!latch.await(f.length, f.unit))
        throw new TimeoutException("Await termination timed out after [%s]" format atMost)
      // Duration.Inf and other non-finite values block with no time limit.
      case _ => latch.await()
    }
    this
  }

  def result(atMost: Duration)(implicit permit: CanAwait): Unit = ready(atMost)(permit)

  def awaitLeave(system: ActorSystem, atMost: Duration = Duration.Inf): Unit = {
    val cluster = Cluster(system)
    val trackingActor = system.actorOf(Props[ClusterTracking])
    // The subscription comes before the leave request, so the removal event cannot be missed.
    cluster.subscribe(trackingActor, InitialStateAsEvents, classOf[MemberRemoved])
    cluster leave cluster.selfAddress
    Await.ready(this, atMost)
  }
}

private class ClusterTracking extends Actor with ActorLogging {
  override def receive = {
    case MemberRemoved(member, _) =>
      log.debug("{} is leaving", member.address)
      // Removals of other members are only logged.
      if (member.address == Cluster(context.system).selfAddress) {
        ClusterLeaveAwait.countDown()
      }
  }
}

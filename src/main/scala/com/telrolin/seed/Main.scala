package com.telrolin.seed

import akka.actor.ActorSystem

object Main {
  def main(args: Array[String]) {
    val system = ActorSystem("application")
    // on JVM shutdown, leave the cluster gracefully before stopping the actor system
    sys.addShutdownHook {
      import scala.concurrent.duration._
      // Leave first: the cluster and tracking actor need the system still running.
      try ClusterLeaveAwait.awaitLeave(system, 8 seconds)
      finally {
        system.shutdown()
        system.awaitTermination()
      }
    }
  }
}

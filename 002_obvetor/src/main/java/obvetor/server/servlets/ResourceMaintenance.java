/*
 * Thread that loops forever: it sleeps for the interval, then runs each enabled task (session
 * cleanup, socket cleanup and one shutdown step).
 */
package obvetor.server.servlets;

import obvetor.server.conn.ServerThread;

/**
 * Background thread that periodically cleans up sessions and
 * sockets and drives the shutdown sequence.
 *
 */
public class ResourceMaintenance extends Thread {

  long interval;
  boolean cleanupSessions;
  boolean cleanupSockets;
  boolean shutdown;
  int count;

  public ResourceMaintenance(int interval, boolean cleanupSessions, boolean cleanupSockets, boolean shutdown) {
    // Seconds to milliseconds in long arithmetic, e.g. 5 becomes 5000.
    this.interval = interval * 1000L;
    this.cleanupSessions = cleanupSessions;
    this.cleanupSockets = cleanupSockets;
    this.shutdown = shutdown;
    if (shutdown) count = 0;
  }

  /**
   * Leaves all three flags false, so run only sleeps.
   */
  public ResourceMaintenance(int interval) {
    this.interval = interval * 1000L;
  }

  public void run() {
    for (;;) {
      try {
        // An interrupt only cuts the sleep short; the tasks still run.
        sleep(interval);
      } catch (InterruptedException ex) {
      }
      if (cleanupSessions) Session.runCleanup();
      if (cleanupSockets) ServerThread.socketCleanup();
      // Passes 0, 1, 2 and so on, one value per pass.
      if (shutdown) ServerThread.shutdownSequence(count++);
    }
  }
}

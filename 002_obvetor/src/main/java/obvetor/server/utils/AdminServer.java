package obvetor.server.utils;

import java.util.Vector;

/**
 * The server's administration side; here the hourly access statistics: each access is counted,
 * and a keeper thread stores the count of each hour, the last 24 of them.
 */
public class AdminServer {

    static String statsName = null;     // what is counted, e.g. "EJB-Home access"
    static long startTime;
    static long lastCollectionTime;
    static Vector hourlyAccess = new Vector();
    static int clientAccessCount = 0;
    static StatsKeeper statsKeeper = null;

    /** Counts one access */
    public static synchronized void countAccess() {
        clientAccessCount++;
    }

    /** Starts collecting the hourly statistics, once per process */
    public static synchronized void startStatsKeeper(String name) {
        if (statsKeeper != null) return;
        statsName = name;
        statsKeeper = new StatsKeeper();
        statsKeeper.setDaemon(true);
        statsKeeper.start();
    }

    static class StatsKeeper extends Thread {
        StatsKeeper() {
            super("StatsKeeper");
        }

        public void run() {
            this.setPriority(Thread.MIN_PRIORITY);
            startTime = System.currentTimeMillis();
            long sleepTime = 3600000-startTime%3600000;

            //The first collection starts at the beginning of the next hour.
            //A collection within 15 minutes before an hour is labelled as that hour.
            lastCollectionTime = startTime;
            for ( ;; ) {
                try {
                    Thread.sleep(sleepTime);
                    sleepTime = 3600000;
                } catch (InterruptedException e) {
                }
                synchronized (AdminServer.class) {
                    hourlyAccess.addElement(Integer.valueOf(clientAccessCount));
                    clientAccessCount = 0;
                    lastCollectionTime = ((System.currentTimeMillis()+900000)/3600000) * 3600000;
                    while (hourlyAccess.size() > 24) hourlyAccess.removeElementAt(0);
                }
            }
        }
    }
}

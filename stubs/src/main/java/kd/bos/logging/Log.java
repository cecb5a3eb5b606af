/* Stand-in for the platform's log: prints level and message to stderr. */
package kd.bos.logging;

public class Log {

    public void info(String message) {
        System.err.println("INFO " + message);
    }

    public void error(String message) {
        System.err.println("ERROR " + message);
    }
}

// Stand-in for the platform's logger factory: writes to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return (message, error) -> {
            System.err.println(type.getName() + ": " + message);
            error.printStackTrace();
        };
    }
}

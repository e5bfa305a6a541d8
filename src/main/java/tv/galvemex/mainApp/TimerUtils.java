/*
 * Times code for debugging and logs elapsed milliseconds through the SLF4J logger "wrapperDebug".
 * This happens only when activeDebugPrint is set and debug level is enabled; otherwise the
 * wrappers just run the work. The one-argument measureTime pairs consecutive calls through the
 * shared static startTime. The wrapping forms time a single Runnable or Supplier, and each form
 * logs the name of the method that called into TimerUtils.
 */
package tv.galvemex.mainApp;

import java.time.Duration;
import java.time.Instant;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimerUtils {
    private static final String BASE_MESSAGE = "{} --> called: {} " + "Time elapsed: {} ms";
    /**
     * Shared by all callers and threads, so only one start mark can be pending at a time.
     */
    private static Instant startTime;
    private static final Logger logger = LoggerFactory.getLogger("wrapperDebug");
    private static boolean activeDebugPrint = false;

    public static boolean isActiveDebugPrint() {
        return activeDebugPrint;
    }

    public static void setActiveDebugPrint(boolean activeDebugPrint) {
        TimerUtils.activeDebugPrint = activeDebugPrint;
    }

    /**
     * The first call records a start and the next call logs and clears it; calls at 100 ms and 350
     * ms log 250 ms under the second call's label.
     */
    public static void measureTime(String label) {
        if(activeDebugPrint&&logger.isDebugEnabled()) {
            Instant now = Instant.now();
            if (startTime == null) {
                startTime = now;
            } else {
                Duration duration = Duration.between(startTime, now);
                logger.debug(BASE_MESSAGE, label, getCallerMethodName(), duration.toMillis());
                startTime = null;
            }
        }
    }

    public static void measureTime(String label, Runnable method) {
        if(!activeDebugPrint||!logger.isDebugEnabled()){
            method.run();
            return;
        }
        // Kept as an array because three placeholders need SLF4J's varargs debug form.
        Object[] arguments = {label, null, null};
        Instant now = Instant.now();
        method.run();
        // Measured before the stack walk, so the caller lookup is not counted in the time.
        Duration duration = Duration.between(now, Instant.now());
        arguments[1] = getCallerMethodName();
        arguments[2] = duration.toMillis();
        logger.debug(BASE_MESSAGE, arguments);
    }

    public static <T> T measure(String label, Supplier<T> method) {
        if (!activeDebugPrint || !logger.isDebugEnabled()) {
            return method.get();
        }

        Object[] arguments = {label, null, null};
        Instant now = Instant.now();
        T result = method.get();
        Duration duration = Duration.between(now, Instant.now());
        arguments[1] = getCallerMethodName();
        arguments[2] = duration.toMillis();
        logger.debug(BASE_MESSAGE, arguments);
        return result;
    }

    /**
     * Skips frames up to and through the TimerUtils frames and returns the first method after
     * them, which is the code that called into TimerUtils; it returns "N/A" when no such frame
     * exists.
     */
    private static String getCallerMethodName() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        boolean foundThisMethod = false;
        // Loop through the stack trace to find the caller method
        for (StackTraceElement element : stackTrace) {
            if (element.getClassName().equals(TimerUtils.class.getName())) {
                foundThisMethod = true;
            } else if (foundThisMethod) {
                return element.getMethodName();
            }
        }
        return "N/A"; // In case the caller method name cannot be determined
    }
}

/*
 * Checks that ThreadUtils executors run tasks on daemon threads with the requested core size, and
 * that TimerUtils' measure helpers run their block but print timing to System.err only in debug
 * mode. Tests change global state, which restore resets after each one.
 */
package tv.galvemex.mainApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UtilsTest {
    /**
     * Kept so restore can reinstate the real stream after measuredOutput redirects it.
     */
    private final PrintStream standardError = System.err;

    @After
    public void restore() {
        System.setErr(standardError);
        TimerUtils.setActiveDebugPrint(false);
    }

    @Test
    public void executorsRunOnDaemonThreadsWithThePoolAsked() throws Exception {
        ScheduledExecutorService single = ThreadUtils.generateScheduledExecutorService(1);
        ScheduledExecutorService pool = ThreadUtils.generateScheduledExecutorService(3);
        ExecutorService fixed = ThreadUtils.generateFixedExecutorService(2);
        // A pool of one comes back as another executor type, so only the larger pools are cast.
        assertFalse(single instanceof ScheduledThreadPoolExecutor);
        assertEquals(3, ((ScheduledThreadPoolExecutor) pool).getCorePoolSize());
        assertEquals(2, ((ThreadPoolExecutor) fixed).getCorePoolSize());
        for (ExecutorService executor : new ExecutorService[]{single, pool, fixed}) {
            // The timeout keeps a stuck pool from hanging the test.
            assertTrue(executor.submit(() -> Thread.currentThread().isDaemon()).get(5, TimeUnit.SECONDS));
            executor.shutdown();
        }
    }

    private String measuredOutput(boolean debugPrint) {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        TimerUtils.setActiveDebugPrint(debugPrint);
        assertEquals(Integer.valueOf(42), TimerUtils.measure("supplier", () -> 42));
        // An array lets the lambda record that it ran; a local boolean can't be assigned inside
        // it.
        boolean[] ran = {false};
        TimerUtils.measureTime("runnable", () -> ran[0] = true);
        assertTrue(ran[0]);
        return printed.toString();
    }

    @Test
    public void measuredBlocksRunAndArePrintedOnlyInDebugMode() {
        assertEquals("", measuredOutput(false));
        String printed = measuredOutput(true);
        // The expected text names the calling method, measuredOutput, so renaming that helper
        // breaks these checks.
        assertTrue(printed, printed.contains("supplier --> called: measuredOutput Time elapsed:"));
        assertTrue(printed, printed.contains("runnable --> called: measuredOutput Time elapsed:"));
    }
}

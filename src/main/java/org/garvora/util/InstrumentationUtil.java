/*
 * Keeps a per-thread stack of timed labels. start pushes and end pops the most recent one, so
 * nested steps close innermost first.
 */
package org.garvora.util;

import java.util.ArrayDeque;
import java.util.Deque;

import lombok.extern.slf4j.Slf4j;

/**
 * Nested timing of collector steps per thread, logged at debug level. Each start must be matched
 * by one end.
 */
@Slf4j
public class InstrumentationUtil {

    private record Step(String label, long startNanos) {
    }

    private static final ThreadLocal<Deque<Step>> STEPS = ThreadLocal.withInitial(ArrayDeque::new);

    public static void start(String label) {
        STEPS.get().push(new Step(label, System.nanoTime()));
        log.debug("Start: {}", label);
    }

    public static void end() {
        // poll takes the latest pushed step. An end with no open start is ignored instead of
        // failing.
        Step step = STEPS.get().poll();
        if (step != null) {
            // Integer division truncates, so a step shorter than 1 ms logs as 0 ms.
            log.debug("End: {} ({} ms)", step.label(), (System.nanoTime() - step.startNanos()) / 1_000_000);
        }
    }
}

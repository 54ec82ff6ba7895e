/*
 * Checks that AbstractKosCollectorCommand runs PRE_COLLECTION mixin operations in ascending
 * priority. When one of them returns TRUE, the remaining operations and the collection itself are
 * skipped. The static calls list records each step in order. run clears the list, attaches the two
 * mixins to a picocli CommandLine around a dry-run Derby command, executes it and returns the
 * recorded steps.
 */
package org.garvora.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.garvora.annotations.KosCliMixin;
import org.garvora.annotations.KosCliMixinOperation;
import org.garvora.annotations.KosCliMixinOperation.CollectionPhase;
import org.garvora.collectors.jdbc.JdbcConfig;
import org.garvora.collectors.jdbc.derby.DerbyCollector;
import org.junit.jupiter.api.Test;

import picocli.CommandLine;
import picocli.CommandLine.Command;

class AbstractKosCollectorCommandTest {

    /**
     * Shared by the mixins and the command, which write to it from different instances. run clears
     * it first, so each result holds only one execution.
     */
    static final List<String> calls = new ArrayList<>();

    @Command
    @KosCliMixin
    public static class Ordered {
        /**
         * Declared before early but given priority 5, so it must run after priority 1 and 3. This
         * shows the order comes from priority, not from declaration order.
         */
        @KosCliMixinOperation(executeAt = CollectionPhase.PRE_COLLECTION, priority = 5)
        public void late() {
            calls.add("late");
        }

        @KosCliMixinOperation(executeAt = CollectionPhase.PRE_COLLECTION, priority = 1)
        public void early() {
            calls.add("early");
        }
    }

    @Command
    @KosCliMixin
    public static class Handler {
        /**
         * null, FALSE and TRUE are each tried. Only TRUE is expected to mark the run as handled.
         */
        Boolean result;

        @KosCliMixinOperation(executeAt = CollectionPhase.PRE_COLLECTION, priority = 3)
        public Boolean handle() {
            calls.add("handle");
            return result;
        }
    }

    @Command(name = "catalog-test")
    static class TestCommand extends AbstractKosCollectorCommand<JdbcConfig, DerbyCollector> {
        @Override
        public String getCollectorLabel() {
            return "Test";
        }

        @Override
        public JdbcConfig getConfig() {
            // A dry-run configuration, so only the collector's dryRun is reached and no database
            // is needed.
            return JdbcConfig.builder().catalogName("demo").iriBase("https://example.org/").dryRun(true).build();
        }

        @Override
        protected DerbyCollector makeCollector() {
            calls.add("collect");
            return new DerbyCollector() {
                @Override
                protected void dryRun(JdbcConfig config) {
                }
            };
        }
    }

    static List<String> run(Boolean handlerResult) {
        calls.clear();
        TestCommand command = new TestCommand();
        command.setDryRun(true);
        Handler handler = new Handler();
        handler.result = handlerResult;
        CommandLine commandLine = new CommandLine(command);
        commandLine.addMixin(Ordered.class.getName(), new Ordered());
        commandLine.addMixin(Handler.class.getName(), handler);
        // The exit code is 0 in every case, including the one where the handler stops the run
        // early.
        assertEquals(0, commandLine.execute());
        return calls;
    }

    @Test
    void runsPreOperationsByPriorityAndStopsWhenOneHandledTheRun() {
        // null and FALSE both let the run go on through late and collection. TRUE stops right
        // after handle, so late, at priority 5, and collection never run.
        assertEquals(List.of("early", "handle", "late", "collect"), run(null));
        assertEquals(List.of("early", "handle", "late", "collect"), run(Boolean.FALSE));
        assertEquals(List.of("early", "handle"), run(Boolean.TRUE));
    }
}

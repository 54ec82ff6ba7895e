/*
 * Builds the picocli command tree for the dwcc program and runs it. makeCommandLine creates each
 * collector command by reflection, gives database-aware commands a shared connection factory,
 * attaches each mixin whose KosCliMixin annotation covers that command, and registers the result
 * as a subcommand. execute parses the arguments and runs the chosen subcommand. Exceptions thrown
 * while it runs go to handleExecutionException, which picks the first known failure in the cause
 * chain and prints one error line.
 */
package world.data.catalog.cli.kos;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.garvora.CollectorException;
import org.garvora.annotations.KosCliMixin;
import org.garvora.collectors.aws.dynamodb.DynamoDBCollectorCommand;
import org.garvora.collectors.databricks.DatabricksCommand;
import org.garvora.collectors.dbt.DbtCloudCommand;
import org.garvora.collectors.denodo.DenodoCommand;
import org.garvora.collectors.jdbc.ConnectionFactory;
import org.garvora.collectors.jdbc.DatabaseAwareCommand;
import org.garvora.collectors.jdbc.DefaultConnectionFactory;
import org.garvora.collectors.mysql.MySqlCommand;
import org.garvora.collectors.oracle.OracleCommand;
import org.garvora.collectors.powerbi.PowerBiCommand;
import org.garvora.collectors.powerbi.PowerBiGovCommand;
import org.garvora.collectors.redshift.RedshiftCommand;
import org.garvora.collectors.salesforce.SalesforceCollectorCommand;
import org.garvora.collectors.snowflake.SnowflakeCommand;
import org.garvora.collectors.ssis.SsisCollectorCommand;
import org.garvora.collectors.ssrs.PBIRSCollectorCommand;
import org.garvora.collectors.ssrs.SSRSCollectorCommand;
import org.garvora.command.KosCollectorCommand;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.ParseResult;

import world.data.catalog.api.CatalogApiException;
import world.data.catalog.cli.ApiOptionsMixin;
import world.data.catalog.cli.CatalogPersistenceMixin;
import world.data.catalog.cli.CollectOptionsMixin;
import world.data.catalog.cli.SiteOptionsMixin;
import world.data.catalog.config.DWCCConfig;

/**
 * The dwcc program: one subcommand per collector, each with the KOS CLI mixins that apply to it.
 */
@Slf4j
@Command(name = "dwcc", mixinStandardHelpOptions = true, versionProvider = DwccKosCli.class, scope = CommandLine.ScopeType.INHERIT,
        description = "Collects metadata from a data source into a catalog file.")
public class DwccKosCli implements CommandLine.IVersionProvider {

    /**
     * A single instance is shared by every database-aware command built here.
     */
    public static final ConnectionFactory DEFAULT_CONNECTION_FACTORY = new DefaultConnectionFactory();

    /**
     * Each entry needs an accessible no-argument constructor, because newInstance uses it;
     * otherwise makeCommandLine fails with IllegalStateException.
     */
    static final List<Class<? extends KosCollectorCommand<?>>> COLLECTOR_COMMANDS = List.of(
            DatabricksCommand.class,
            DbtCloudCommand.class,
            DenodoCommand.class,
            DynamoDBCollectorCommand.class,
            MySqlCommand.class,
            OracleCommand.class,
            PBIRSCollectorCommand.class,
            PowerBiCommand.class,
            PowerBiGovCommand.class,
            RedshiftCommand.class,
            SalesforceCollectorCommand.class,
            SnowflakeCommand.class,
            SsisCollectorCommand.class,
            SSRSCollectorCommand.class);

    /**
     * Each class must carry the KosCliMixin annotation, which makeCommandLine reads without a null
     * check, and needs an accessible no-argument constructor.
     */
    static final List<Class<?>> CLI_MIXINS = List.of(
            CollectOptionsMixin.class,
            SiteOptionsMixin.class,
            ApiOptionsMixin.class,
            CatalogPersistenceMixin.class,
            KosDwccOptionMapper.class);

    public static void main(String[] args) {
        // The process exits with the code picocli's execute returns, for example the handler's
        // code after an execution failure.
        System.exit(execute(args));
    }

    public static int execute(String... args) {
        // A new command tree is built on every call, so option values never carry over between
        // runs.
        return makeCommandLine().execute(args);
    }

    public static CommandLine makeCommandLine() {
        CommandLine commandLine = new CommandLine(new DwccKosCli());
        for (Class<? extends KosCollectorCommand<?>> commandClass : COLLECTOR_COMMANDS) {
            Object command = newInstance(commandClass);
            if (command instanceof DatabaseAwareCommand databaseAwareCommand) {
                databaseAwareCommand.setConnectionFactory(DEFAULT_CONNECTION_FACTORY);
            }
            CommandLine subcommand = new CommandLine(command);

            // Mixins look their siblings up by class name through the parent command's spec.
            for (Class<?> mixinClass : CLI_MIXINS) {
                Class<?>[] appliesTo = mixinClass.getAnnotation(KosCliMixin.class).appliesToCollectors();
                // An empty appliesToCollectors list covers every command. Otherwise a listed class
                // must be the command's class or a supertype of it, so listing a base command
                // class covers every command that extends it.
                if (appliesTo.length == 0 || Arrays.stream(appliesTo).anyMatch(c -> c.isAssignableFrom(commandClass))) {
                    // The mixin is registered under its class name, the same key the next line
                    // uses to fetch its spec.
                    subcommand.addMixin(mixinClass.getName(), newInstance(mixinClass));
                    subcommand.getCommandSpec().mixins().get(mixinClass.getName()).parent(subcommand.getCommandSpec());
                }
            }
            commandLine.addSubcommand(subcommand);
        }
        commandLine.setExecutionExceptionHandler(DwccKosCli::handleExecutionException);
        return commandLine;
    }

    @Override
    public String[] getVersion() {
        // Shown by the standard --version option that mixinStandardHelpOptions enables.
        return new String[] { "dwcc " + DWCCConfig.getVersion() };
    }

    /**
     * Collector, catalog API and database failures end the run with one error line; anything else
     * also logs its stack trace.
     */
    static int handleExecutionException(Exception ex, CommandLine commandLine, ParseResult parseResult) {
        Throwable reported = null;
        // Walks the cause chain from the outside in and stops at the first match, so a
        // CatalogApiException that wraps an SQLException is reported as the API error.
        for (Throwable t = ex; t != null && reported == null; t = t.getCause()) {
            if (t instanceof CollectorException || t instanceof world.data.catalog.collector.CollectorException
                    || t instanceof CatalogApiException || t instanceof SQLException) {
                reported = t;
            }
        }
        if (reported == null) {
            log.error("The command failed with an unexpected error", ex);
            reported = ex;
        } else {
            // For known failures the stack trace is logged at debug level only.
            log.debug("The command failed", ex);
        }

        // An exception without a message falls back to toString, which at least gives its class
        // name.
        String message = reported.getMessage() == null ? reported.toString() : reported.getMessage();
        // Only the direct cause's message is appended, and only if it is not already contained:
        // message "Load failed" with cause "timeout" prints "Error: Load failed (timeout)".
        if (reported.getCause() != null && reported.getCause().getMessage() != null && !message.contains(reported.getCause().getMessage())) {
            message += " (" + reported.getCause().getMessage() + ")";
        }
        commandLine.getErr().println(commandLine.getColorScheme().errorText("Error: " + message));
        // Returns the exit code configured on the spec of the command line passed in.
        return commandLine.getCommandSpec().exitCodeOnExecutionException();
    }

    private static <T> T newInstance(Class<T> type) {
        try {
            // getDeclaredConstructor finds a no-argument constructor of any visibility, but
            // newInstance still fails if it is not accessible.
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Every reflective failure, including an exception thrown by the constructor itself,
            // becomes an unchecked IllegalStateException.
            throw new IllegalStateException("Unable to create " + type.getName(), e);
        }
    }
}

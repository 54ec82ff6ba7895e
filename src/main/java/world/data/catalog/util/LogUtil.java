/*
 * Captures log output in memory by wiring a pattern encoder into an output-stream appender, then
 * attaching that appender to the logback root logger.
 */
package world.data.catalog.util;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.OutputStreamAppender;

import java.io.ByteArrayOutputStream;

import org.slf4j.LoggerFactory;

public class LogUtil {

    /**
     * Starts an appender that captures the log of the run in memory (its output stream is a
     * ByteArrayOutputStream) and attaches it to the root logger.
     */
    public static OutputStreamAppender<ILoggingEvent> createOutputStreamAppender(String name) {
        // The cast assumes logback is the SLF4J backend; with any other binding it throws
        // ClassCastException.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%d{ISO8601} %-5level [%thread] %logger{36} - %msg%n");
        // The encoder is started first so that it is ready to format events once the appender
        // begins writing through it.
        encoder.start();

        OutputStreamAppender<ILoggingEvent> appender = new OutputStreamAppender<>();
        appender.setName(name);
        appender.setContext(context);
        appender.setEncoder(encoder);
        // No other reference to this stream is kept, so the caller reaches the captured text
        // through the returned appender.
        appender.setOutputStream(new ByteArrayOutputStream());
        appender.start();

        // On the root logger, every logger that keeps additivity writes here too, and the appender
        // stays attached until the caller removes it.
        context.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(appender);
        return appender;
    }
}

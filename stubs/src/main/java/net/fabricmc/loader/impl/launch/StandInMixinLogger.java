// Stand-in for Fabric Loader: hands Mixin's log lines to SLF4J (Mixin's own default drops them).
package net.fabricmc.loader.impl.launch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

/**
 * Forwards Mixin's log calls to an SLF4J logger of the same name; FATAL becomes ERROR, as SLF4J
 * has no FATAL level, and throwing logs at WARN.
 */
final class StandInMixinLogger extends LoggerAdapterAbstract {
    private final Logger logger;

    StandInMixinLogger(String name) {
        super(name);
        this.logger = LoggerFactory.getLogger(name);
    }

    private static org.slf4j.event.Level level(Level level) {
        return switch (level) {
            case FATAL, ERROR -> org.slf4j.event.Level.ERROR;
            case WARN -> org.slf4j.event.Level.WARN;
            case INFO -> org.slf4j.event.Level.INFO;
            case DEBUG -> org.slf4j.event.Level.DEBUG;
            case TRACE -> org.slf4j.event.Level.TRACE;
        };
    }

    @Override
    public String getType() {
        return "SLF4J";
    }

    @Override
    public void catching(Level level, Throwable thrown) {
        logger.atLevel(level(level)).setCause(thrown).log("Catching");
    }

    @Override
    public void log(Level level, String message, Object... parameters) {
        logger.atLevel(level(level)).log(message, parameters);
    }

    @Override
    public void log(Level level, String message, Throwable thrown) {
        logger.atLevel(level(level)).setCause(thrown).log(message);
    }

    @Override
    public <T extends Throwable> T throwing(T thrown) {
        logger.atLevel(org.slf4j.event.Level.WARN).setCause(thrown).log("Throwing");
        return thrown;
    }
}

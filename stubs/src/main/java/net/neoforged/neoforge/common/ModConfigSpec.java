// Stand-in for Forge Config API Port (NeoForge config types): ModConfigSpec, its Builder and
// value types. Values are defined with defaults, ranges, validators and comments; once the spec
// is bound to its TOML file (night-config), get() reads the corrected value, set() changes it in
// memory and save() writes the file. get() before binding throws, as the real one does.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.neoforged.fml.config.IConfigSpec;

public final class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private Path file;
    private CommentedConfig config;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = Map.copyOf(sectionComments);
        for (ConfigValue<?> value : this.values) {
            value.spec = this;
        }
    }

    /**
     * The file is rebuilt in definition order: a stored value that fits is kept, a number out of
     * range is clamped, anything else (missing, wrong type, failing its validator) takes the
     * default, and keys the spec does not define are dropped. An unparsable file is kept as
     * .bak before it is replaced by the defaults.
     */
    @Override
    public synchronized void bind(Path file) {
        // Reading and correcting the file here stands in for NeoForge's own config loading: its
        // ModConfigSpec has no bind method and is handed the loaded config through acceptConfig
        // instead.
        CommentedConfig read = TomlFormat.newConfig();
        if (Files.isRegularFile(file)) {
            try {
                read = TomlFormat.instance().createParser().parse(Files.readString(file));
            } catch (IOException exception) {
                throw new UncheckedIOException("Cannot read config " + file, exception);
            } catch (ParsingException exception) {
                try {
                    Files.copy(file, file.resolveSibling(file.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ignored) {
                    // The broken file is replaced either way.
                }
            }
        }
        CommentedConfig fresh = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> value : values) {
            value.accept(fresh, read.get(value.path));
        }
        sectionComments.forEach(fresh::setComment);
        this.file = file;
        this.config = fresh;
        save();
    }

    public synchronized void save() {
        if (config == null) {
            throw new IllegalStateException("Cannot save a config that is not loaded");
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot create config directory for " + file, exception);
        }
        TomlFormat.instance().createWriter().write(config, file, WritingMode.REPLACE);
    }

    public static class ConfigValue<T> {
        final List<String> path;
        final T defaultValue;
        final String comment;
        private ModConfigSpec spec;
        private volatile T current;
        private volatile boolean loaded;

        ConfigValue(List<String> path, T defaultValue, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
        }

        public T get() {
            if (!loaded) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            }
            return current;
        }

        /**
         * Changes the value in memory; save() on the spec writes it to the file.
         */
        public void set(T value) {
            if (spec == null || !loaded) {
                throw new IllegalStateException("Cannot set config value before config is loaded: " + String.join(".", path));
            }
            synchronized (spec) {
                current = value;
                spec.config.set(path, value);
            }
        }

        /**
         * Returns the stored value as this value's type, or null when it does not fit.
         */
        @SuppressWarnings("unchecked")
        T correct(Object raw) {
            return raw != null && defaultValue.getClass().isInstance(raw) ? (T) raw : null;
        }

        final void accept(CommentedConfig target, Object raw) {
            T corrected = correct(raw);
            current = corrected == null ? defaultValue : corrected;
            loaded = true;
            target.set(path, current);
            if (comment != null) {
                target.setComment(path, comment);
            }
        }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment);
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, int min, int max, String comment) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer correct(Object raw) {
            return raw instanceof Number number && number.doubleValue() == number.longValue()
                    ? (int) Math.max(min, Math.min(max, number.longValue())) : null;
        }
    }

    public static final class LongValue extends ConfigValue<Long> {
        private final long min;
        private final long max;

        LongValue(List<String> path, long defaultValue, long min, long max, String comment) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        @Override
        Long correct(Object raw) {
            return raw instanceof Number number && number.doubleValue() == number.longValue()
                    ? Math.max(min, Math.min(max, number.longValue())) : null;
        }
    }

    public static final class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, double min, double max, String comment) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        @Override
        Double correct(Object raw) {
            return raw instanceof Number number && Double.isFinite(number.doubleValue())
                    ? Math.max(min, Math.min(max, number.doubleValue())) : null;
        }
    }

    private static final class ValidatedValue<T> extends ConfigValue<T> {
        private final Predicate<Object> validator;

        ValidatedValue(List<String> path, T defaultValue, Predicate<Object> validator, String comment) {
            super(path, defaultValue, comment);
            this.validator = validator;
        }

        @Override
        T correct(Object raw) {
            T typed = super.correct(raw);
            return typed != null && validator.test(typed) ? typed : null;
        }
    }

    /**
     * A stored list keeps the elements that pass the element validator; a stored non-list takes
     * the default.
     */
    private static final class ListValue<T> extends ConfigValue<List<? extends T>> {
        private final Predicate<Object> elementValidator;

        ListValue(List<String> path, List<? extends T> defaultValue, Predicate<Object> elementValidator, String comment) {
            super(path, defaultValue, comment);
            this.elementValidator = elementValidator;
        }

        @Override
        @SuppressWarnings("unchecked")
        List<? extends T> correct(Object raw) {
            if (!(raw instanceof List<?> list)) {
                return null;
            }
            List<Object> kept = new ArrayList<>();
            for (Object element : list) {
                if (element != null && elementValidator.test(element)) {
                    kept.add(element);
                }
            }
            return (List<? extends T>) kept;
        }
    }

    public static final class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String pendingComment;

        /**
         * Applies to the next push or define; several lines become one multi-line comment.
         */
        public Builder comment(String... lines) {
            pendingComment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            currentPath.add(name);
            String comment = takeComment();
            if (comment != null) {
                sectionComments.put(List.copyOf(currentPath), comment);
            }
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                // Popping an empty path throws IllegalStateException in this stub, while
                // NeoForge's builder throws IllegalArgumentException.
                throw new IllegalStateException("pop() without a matching push()");
            }
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue, takeComment()));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(path(name), defaultValue, takeComment()));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
            return add(new ValidatedValue<>(path(name), defaultValue, validator, takeComment()));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), defaultValue, min, max, rangeComment(min, max)));
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(new LongValue(path(name), defaultValue, min, max, rangeComment(min, max)));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), defaultValue, min, max, rangeComment(min, max)));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(
                String name, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ListValue<T>(path(name), List.copyOf(defaultValue), elementValidator, takeComment()));
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Unbalanced push/pop, still in " + String.join(".", currentPath));
            }
            return new ModConfigSpec(values, sectionComments);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.add(name);
            return List.copyOf(path);
        }

        private String rangeComment(Object min, Object max) {
            String comment = takeComment();
            // This stub always writes "min ~ max", while NeoForge writes "> min" for an int range
            // that ends at Integer.MAX_VALUE and "< max" for one that starts at Integer.MIN_VALUE.
            String range = "Range: " + min + " ~ " + max;
            return comment == null ? range : comment + "\n" + range;
        }

        private String takeComment() {
            String comment = pendingComment;
            pendingComment = null;
            return comment;
        }
    }
}

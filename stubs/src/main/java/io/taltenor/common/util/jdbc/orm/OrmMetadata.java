// Stand-in replacement for the maker's io.taltenor.common.util library (not the original code).
package io.taltenor.common.util.jdbc.orm;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import lombok.Getter;

import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * Table mapping of an entity read from its (widest) constructor: the table is the class simple name unless given,
 * the columns are the constructor parameter names (compiled with -parameters), the id column is "id" unless given.
 */
@Getter
public final class OrmMetadata<T> {

    private final Class<T> type;
    private final String table;
    private final String idColumn;
    private final Constructor<T> constructor;
    private final List<String> columns;

    private OrmMetadata(final Class<T> type, final String table, final String idColumn,
                        final Constructor<T> constructor, final List<String> columns) {
        this.type = type;
        this.table = table;
        this.idColumn = idColumn;
        this.constructor = constructor;
        this.columns = columns;
    }

    public static <T> OrmMetadata<T> fromConstructor(final Class<T> type) throws ReflectiveOperationException {
        return fromConstructor(type, "id", type.getSimpleName());
    }

    @SuppressWarnings("unchecked")
    public static <T> OrmMetadata<T> fromConstructor(final Class<T> type, final String idColumn, final String table)
            throws ReflectiveOperationException {
        final Constructor<T> constructor = (Constructor<T>) Arrays.stream(type.getDeclaredConstructors())
                .max(Comparator.comparingInt(Constructor::getParameterCount))
                .orElseThrow(() -> new NoSuchMethodException("No constructor on " + type));
        constructor.setAccessible(true);
        for (final Parameter parameter : constructor.getParameters()) {
            if (!parameter.isNamePresent()) {
                throw new NoSuchMethodException("Constructor parameter names of " + type + " are not available; compile with -parameters");
            }
        }
        final List<String> columns = Arrays.stream(constructor.getParameters()).map(Parameter::getName).toList();
        return new OrmMetadata<>(type, table, idColumn, constructor, columns);
    }

    /**
     * The value of the id property of the bean (its getter).
     */
    public Object getId(final T bean) {
        final Method getter = ReflectionUtils.findMethod(type, "get" + StringUtils.capitalize(idColumn));
        if (getter == null) {
            throw new IllegalStateException("No id property " + idColumn + " on " + type);
        }
        return ReflectionUtils.invokeMethod(getter, bean);
    }
}

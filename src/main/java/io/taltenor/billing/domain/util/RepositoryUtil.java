package io.taltenor.billing.domain.util;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.common.util.jdbc.sql.Operators;

import java.util.Collection;

import lombok.experimental.UtilityClass;

import org.springframework.util.CollectionUtils;

/**
 * Stateless helpers for turning optional query inputs into values the SQL where-clause builder
 * accepts.
 */
@UtilityClass
public final class RepositoryUtil {

    /**
     * This method unwraps a collection of strings allowing a sql.Operator to be built.
     *
     * If the collection is empty, no where clause will parse this Operator.
     * If the collection has one item, and it is a string, return likeOperator.
     * If the collections has one item, and it is null, return an nullOperator
     * If there is more than one item, return an inOperator with the collection used to build it.
     * */
     public static Object likeOrIn(final Collection<String> values) {
        // Covers both a null and an empty collection; the null result adds no condition to the
        // where clause.
        if (CollectionUtils.isEmpty(values)) {
            return null;
        } else if (values.size() == 1) {
            // A Collection has no index access, so the single element is read through its
            // iterator.
            final String value = values.iterator().next();
            if (value == null) {
                return Operators.isNull();
            }
            return Operators.like(value);
        } else {
            // With two or more values the whole collection goes into the IN operator, null
            // elements included.
            return Operators.in(values);
        }
    }

    /**
     * Utility method for allowing methods to optionally accept a {@link Collection}.
     * @param in The {@link Collection} to be tested.
     * @param <E> The Collection element type.
     * @param <C> The Collection type.
     * @return null if the collection is empty, the collection otherwise.
     */
    public static <E, C extends Collection<E>> C nullIfEmpty(C in) {
        // Lets callers pass an empty collection where null means "no filter".
        return (CollectionUtils.isEmpty(in)) ? null : in;
    }

    /**
     * Utility method for allowing methods to optionally accept a {@link JsonNode}.
     * @param in The {@link JsonNode} to be tested.
     * @return null if the node is null, missing or empty, the JsonNode otherwise.
     */
    public static JsonNode nullIfEmpty(JsonNode in) {
        // The null check must come first, or the following calls would throw a
        // NullPointerException.
        if(in == null) return null;
        if(in.isMissingNode()) return null;
        if(in.isNull()) return null;
        // Jackson's isEmpty is size() == 0, so empty arrays and objects also become null.
        if(in.isEmpty()) return null;
        return in;
    }
}

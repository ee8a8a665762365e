/*
 * Converts between UUIDs and 16-byte big-endian arrays, most significant half first; null maps to
 * null in both directions.
 */
package io.taltenor.billing.util;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * UUID conversions for BINARY(16) columns, mixed into row mappers and repositories.
 */
public interface DataUtils {

    default UUID binToUuid(final byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // Two longs are read, so an array shorter than 16 bytes throws BufferUnderflowException,
        // and any bytes past the sixteenth are ignored.
        final ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    default byte[] uuidToBin(final UUID uuid) {
        if (uuid == null) {
            return null;
        }
        return ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits())
                .array();
    }
}

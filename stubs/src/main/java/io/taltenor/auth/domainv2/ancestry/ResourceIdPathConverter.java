// Stand-in replacement for the maker's io.taltenor.auth library: only what the billing service calls.
package io.taltenor.auth.domainv2.ancestry;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import io.taltenor.auth.domainv2.AuthEntityResolver;
import io.taltenor.auth.domainv2.domain.Domain;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.core.convert.converter.Converter;

/**
 * Reads a canonical path string ({@link ResourceIdPath#toCanonicalString(Domain)}) back into a {@link ResourceIdPath}.
 * Constructing one makes it the converter the JSON deserializer uses.
 */
public class ResourceIdPathConverter implements Converter<String, ResourceIdPath> {
    private static volatile ResourceIdPathConverter registered;

    private final AuthEntityResolver authEntityResolver;

    public ResourceIdPathConverter(AuthEntityResolver authEntityResolver) {
        this.authEntityResolver = authEntityResolver;
        registered = this;
    }

    @Override
    public ResourceIdPath convert(String canonical) {
        final String[] parts = canonical.split(ResourceIdPath.SEPARATOR);
        if (parts.length % 2 == 0) {
            throw new IllegalArgumentException("Not a resource id path: " + canonical);
        }
        final Domain domain = authEntityResolver.getDomain(parts[0])
                .orElseThrow(() -> new IllegalArgumentException("Unknown domain in resource id path: " + canonical));
        final List<ResourceIdPath.PathElement> elements = new ArrayList<>();
        for (int i = 1; i < parts.length; i += 2) {
            final String typeName = parts[i];
            final UUID resourceId = ResourceIdPath.ANY_ID.equals(parts[i + 1]) ? null : UUID.fromString(parts[i + 1]);
            elements.add(new ResourceIdPath.PathElement(authEntityResolver.getResourceType(typeName, domain.getId())
                    .orElseThrow(() -> new IllegalArgumentException("Unknown resource type in resource id path: " + canonical)),
                    resourceId));
        }
        return new ResourceIdPath(domain.getId(), elements);
    }

    /**
     * Jackson deserializer of canonical path strings, through the registered converter.
     */
    public static class ResourceIdPathJsonDeserialize extends StdDeserializer<ResourceIdPath> {

        public ResourceIdPathJsonDeserialize() {
            super(ResourceIdPath.class);
        }

        @Override
        public ResourceIdPath deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            final ResourceIdPathConverter converter = registered;
            if (converter == null) {
                throw new IllegalStateException("No ResourceIdPathConverter has been constructed");
            }
            try {
                return converter.convert(parser.getValueAsString());
            } catch (IllegalArgumentException e) {
                return (ResourceIdPath) context.handleWeirdStringValue(ResourceIdPath.class, parser.getValueAsString(), e.getMessage());
            }
        }
    }
}

/*
 * Jackson type id resolver that picks the concrete state change command from a target state name
 * when deserializing, and writes the target state name as the type id when serializing.
 */
package io.taltenor.billing.domain.subscription;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.jsontype.impl.TypeIdResolverBase;

public class SubscriptionStateTypeResolver extends TypeIdResolverBase {

    private JavaType superType;

    @Override
    public void init(JavaType javaType) {
        // Kept so typeFromId can specialize this base type into the chosen subtype.
        superType = javaType;
    }

    @Override
    public String idFromValue(Object value) {
        return idFromValueAndType(value, value.getClass());
    }

    @Override
    public String idFromValueAndType(Object value, Class<?> type) {
        // Only ModifySubscriptionState values get an id, the name of their target state; any other
        // value gets null.
        return value instanceof ModifySubscriptionState ? ((ModifySubscriptionState) value).getTargetState().name() : null;
    }

    @Override
    public JsonTypeInfo.Id getMechanism() {
        return JsonTypeInfo.Id.CUSTOM;
    }

    // Maps the "targetState" property to the state change command of that state
    @Override
    public JavaType typeFromId(DatabindContext context, String targetState) {
        Class<?> subType;
        // valueOf is case-sensitive, so "paused" throws IllegalArgumentException before the switch
        // is reached; ACTIVE maps to a resume command.
        switch (SubscriptionState.valueOf(targetState)) {
            case CANCELLED:
                subType = CancelSubscription.class;
                break;
            case PAUSED:
                subType = PauseSubscription.class;
                break;
            case ACTIVE:
                subType = ResumeSubscription.class;
                break;
            default:
                throw new IllegalArgumentException("Target state can be one of ACTIVE, CANCELLED or PAUSED");
        }
        return context.constructSpecializedType(superType, subType);
    }
}

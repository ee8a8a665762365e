package io.taltenor.billing.domain.subscription;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;

import io.taltenor.billing.domain.contract.Status;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

/**
 * Jackson picks the subclass from targetState via SubscriptionStateTypeResolver; visible=true
 * still fills the field. Null targetState throws in the setter and all-args constructor.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@JsonTypeInfo(use = JsonTypeInfo.Id.CUSTOM, property = "targetState", visible=true)
@JsonTypeIdResolver(SubscriptionStateTypeResolver.class)
public class ModifySubscriptionState {

    /** The target subscription state to be set/modified for this subscription */
    @NonNull
    SubscriptionState targetState;

    /** Status associated with this state change */
    Status status;

}

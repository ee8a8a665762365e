/*
 * A self-service customer record that adds a required postal code and a required two-letter
 * country code to the fields of Customer.
 */
package io.taltenor.billing.processor.onboard;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.EqualsAndHashCode;
import lombok.Value;

@Value
@EqualsAndHashCode(callSuper = true)
public class SelfServiceCustomer extends Customer {

    @NotBlank
    String zipCode;

    @NotBlank
    @Size(min = 2, max = 2)
    String countryCode;
}

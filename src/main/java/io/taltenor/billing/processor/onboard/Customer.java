/*
 * Holds a customer's type, name and email; when Jackson reads JSON, CustomerTypeResolver uses the
 * "type" property to choose the subclass, and the value is also kept in the type field.
 */
package io.taltenor.billing.processor.onboard;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;

import jakarta.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@Getter
@NoArgsConstructor
@Setter
@JsonTypeInfo(
    use = JsonTypeInfo.Id.CUSTOM,
    property = "type",
    visible = true
)
@JsonTypeIdResolver(CustomerTypeResolver.class)
public class Customer {
  /**
   * Only these two exact values pass validation, the same ones the resolver accepts.
   */
  @Pattern(regexp="SELF-SERVICE|ENTERPRISE",
      message="Customer type can be either SELF-SERVICE or ENTERPRISE")
  String type;
  String firstName;
  String lastName;
  String email;
}

/*
 * Turns the "type" value of incoming JSON into a concrete Customer subtype. Jackson calls init
 * with the base type first and then typeFromId for each value it reads, so superType must be set
 * before any lookup.
 */
package io.taltenor.billing.processor.onboard;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.jsontype.impl.TypeIdResolverBase;

public class CustomerTypeResolver extends TypeIdResolverBase {

  private JavaType superType;

  @Override
  public void init(JavaType javaType) {
    superType = javaType;
  }

  @Override
  public String idFromValue(Object value) {
    return null;
  }

  @Override
  public String idFromValueAndType(Object value, Class<?> type) {
    return null;
  }

  @Override
  public JsonTypeInfo.Id getMechanism() {
    return null;
  }

  // Maps the "type" property to the concrete Customer subclass
  @Override
  public JavaType typeFromId(DatabindContext context, String type) {
    Class<?> subType;
    switch (type) {
      case "SELF-SERVICE":
        subType = SelfServiceCustomer.class;
        break;
      case "ENTERPRISE":
        subType = EnterpriseCustomer.class;
        break;
      default:
        // Any other string is rejected here, including a different letter case such as
        // "enterprise".
        throw new IllegalArgumentException("Customer type can be either SELF-SERVICE or ENTERPRISE");
    }
    // For "ENTERPRISE", this builds EnterpriseCustomer as a specialisation of the type that was
    // passed to init.
    return context.constructSpecializedType(superType,subType);
  }
}

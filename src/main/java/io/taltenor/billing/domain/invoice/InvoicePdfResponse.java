/*
 * Mutable invoice PDF payload: Lombok generates getters, setters, equals, hashCode, toString and a
 * builder whose toBuilder copies an instance.
 */
package io.taltenor.billing.domain.invoice;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@Builder(toBuilder = true)
public class InvoicePdfResponse {
    private String invoiceId;
    private String invoiceDate;
    private String fileName;
    private String fileBase64;
}

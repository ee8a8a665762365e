package io.taltenor.billing.domain.invoice;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.taltenor.common.util.Find;
import io.swagger.v3.oas.annotations.Hidden;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDate;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * Filter criteria for finding invoices. Used to transport, compare for
 * equality and manipulate invoice queries.
 */
@Builder(builderMethodName = "by", toBuilder = true)
@Getter
@EqualsAndHashCode
@ToString
@JsonDeserialize(builder = FindInvoice.FindInvoiceBuilder.class)
public final class FindInvoice implements Find<InvoiceDetails> {

    /**
     Limit invoice list to invoices generated before this provided date.
     Format MM/dd/yyyy
     */
    private final LocalDate generatedDateBefore;

    /**
     Limit invoice list to invoices generated after this provided date.
     Format MM/dd/yyyy
     */
    private final LocalDate generatedDateAfter;

    /**
     * An empty prefix lets Jackson call the Lombok builder methods, which are named exactly like
     * the fields, so JSON maps straight onto the immutable class.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class FindInvoiceBuilder {
    }

    /**
     * Mutable bean for binding request parameters, kept out of the API docs. build() turns it into
     * the immutable filter.
     */
    @Hidden
    @Data
    public static class BeanBuilder {
        /**
         * Both bounds are required, so a filter built from a validated bean never has a null date.
         */
        @NotNull(message = "generatedDateBefore is required")
        @DateTimeFormat(pattern = "MM/dd/yyyy")
        LocalDate generatedDateBefore;

        @NotNull(message = "generatedDateAfter is required")
        @DateTimeFormat(pattern = "MM/dd/yyyy")
        LocalDate generatedDateAfter;

        public FindInvoice build() {
            //bean to jackson builder
            return FindInvoice.by()
                    .generatedDateAfter(generatedDateAfter)
                    .generatedDateBefore(generatedDateBefore)
                    .build();
        }
    }
}

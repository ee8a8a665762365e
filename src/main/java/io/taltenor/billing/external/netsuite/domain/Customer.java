/*
 * NetSuite customer record for JSON, made of contact fields and an address book. Each address book
 * item holds one address, and the address gives its country by id. Every nested class also drops
 * null fields when written, so a partly filled customer sends only the fields that are set.
 */
package io.taltenor.billing.external.netsuite.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Customer {
    private String id;
    private String companyName;
    private String email;
    private String phone;
    private AddressBook addressBook;

    @Data
    @NoArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class AddressBook {
        private List<Item> items;
    }

    @Data
    @NoArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Item {
        private String addressId;
        private AddressBookAddress addressBookAddress;
    }

    @Data
    @NoArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Country {
        /**
         * The country is given by its id alone.
         */
        private String id;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class AddressBookAddress {
        private String addressee;
        private String addr1;
        private String city;
        private String state;
        private String zip;
        private Country country;
    }
}

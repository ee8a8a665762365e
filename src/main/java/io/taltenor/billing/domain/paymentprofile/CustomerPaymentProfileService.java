/*
 * Converts NetSuiteApiClient customer and billing-account records into payment profiles, and back
 * again. A read fetches a Customer, and buildPaymentProfile merges its contact fields with fields
 * from a supplied BillingAccount. It takes the address from getBillingAddress, which picks the
 * item with the highest numeric addressId. The update path turns a controller PaymentProfile into
 * a Customer with one address-book item and hands it to the client.
 */
package io.taltenor.billing.domain.paymentprofile;

import io.taltenor.billing.controller.PaymentProfileController;
import io.taltenor.billing.external.netsuite.client.NetSuiteApiClient;
import io.taltenor.billing.external.netsuite.domain.BillingAccount;
import io.taltenor.billing.external.netsuite.domain.Customer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class CustomerPaymentProfileService {
    private final NetSuiteApiClient netSuiteApiClient;

    public CustomerPaymentProfileService(NetSuiteApiClient netSuiteApiClient) {
        this.netSuiteApiClient = netSuiteApiClient;
    }

    /**
     * Returns empty when the client finds no customer. Otherwise billingAccount is dereferenced,
     * so it and its currency, frequency and billing schedule must then be non-null, or a
     * NullPointerException is thrown.
     */
    public Optional<PaymentProfile> getCustomerPaymentProfile(String customerId,
                                                              BillingAccount billingAccount) {
        Optional<Customer> customerPaymentProfile = netSuiteApiClient.getCustomerPaymentProfile(customerId);
        return customerPaymentProfile.map(customer -> buildPaymentProfile(customer, billingAccount));
    }

    /**
     * Passes the client's Customer through unconverted, with no billing account needed.
     */
    public Optional<Customer> getCustomerPaymentProfile(String customerId) {
        return netSuiteApiClient.getCustomerPaymentProfile(customerId);
    }

    public BillingAccount getCustomerBillingProfile(String billingAccountId) {
        return netSuiteApiClient.getBillingProfile(billingAccountId);
    }

    /**
     * Builds a Customer holding only company, email, phone and one address, then sends it to the
     * client under paymentProfileId. The billing address and its country must be non-null because
     * the country is upper-cased, so "us" is sent as "US".
     */
    public void updateCustomerBillingProfile(String paymentProfileId,
                                             PaymentProfileController.PaymentProfile paymentProfile,
                                             Integer calendarBillingDate) {
        Customer.AddressBook addressBook = new Customer.AddressBook();
        List<Customer.Item> items = new ArrayList<>();

        Customer.Item item = new Customer.Item();
        Customer.Country country = new Customer.Country();
        country.setId(paymentProfile.getBilling_address().getCountry().toUpperCase());

        // Line1 goes to addressee and line2 to addr1; getBillingAddress reads these back as the
        // first two BillingAddress constructor arguments, passing zip before the country id.
        Customer.AddressBookAddress addressBookAddress = Customer.AddressBookAddress.builder()
                .addressee(paymentProfile.getBilling_address().getLine1())
                .addr1(paymentProfile.getBilling_address().getLine2())
                .city(paymentProfile.getBilling_address().getCity())
                .state(paymentProfile.getBilling_address().getState())
                .country(country)
                .zip(paymentProfile.getBilling_address().getZipcode())
                .build();
        item.setAddressBookAddress(addressBookAddress);
        items.add(item);
        addressBook.setItems(items);
        Customer customer = Customer.builder()
                .companyName(paymentProfile.getCompany())
                .email(paymentProfile.getEmail())
                .phone(paymentProfile.getPhone())
                .addressBook(addressBook)
                .build();
        netSuiteApiClient.updateCustomerPaymentProfile(paymentProfileId, customer);
    }

    /**
     * First and last name are always null. Id, email, phone and company come from the customer;
     * start date, currency, frequency and schedule reference names and the billing account id come
     * from billingAccount.
     */
    private static PaymentProfile buildPaymentProfile(Customer customer,
                                                      BillingAccount billingAccount) {
        return PaymentProfile.builder()
                .id(customer.getId())
                .first_name(null)
                .last_name(null)
                .email(customer.getEmail())
                .phone(customer.getPhone())
                .company(customer.getCompanyName())
                .billing_address(getBillingAddress(customer))
                .billingStartDate(billingAccount.getStartDate())
                .preferred_currency_code(billingAccount.getCurrency().getRefName())
                .billingFrequency(billingAccount.getFrequency().getRefName())
                .billingSchedule(billingAccount.getBillingSchedule().getRefName())
                .cf_billing_account_id(billingAccount.getId())
                .build();
    }

    private static PaymentProfile.BillingAddress getBillingAddress(Customer customer) {
        // Null is returned when the address book or its item list is null or empty. Otherwise ids
        // are compared as integers, so "10" outranks "9", which a string comparison would not; a
        // null or non-numeric addressId throws NumberFormatException.
        if(customer.getAddressBook() != null && !CollectionUtils.isEmpty(customer.getAddressBook().getItems())) {
            // the address with the highest id is the most recent one
            Optional<Customer.Item> address = customer.getAddressBook().getItems().stream().max(Comparator.comparing(a -> Integer.parseInt(a.getAddressId())));
            PaymentProfile.BillingAddress billingAddress = null;

            if(address.isPresent()) {
                Customer.Item item = address.get();
                // The chosen item's addressBookAddress and its country are both dereferenced, so
                // they must be non-null.
                billingAddress = new PaymentProfile.BillingAddress(item.getAddressBookAddress().getAddressee(),
                        item.getAddressBookAddress().getAddr1(),
                        item.getAddressBookAddress().getCity(),
                        item.getAddressBookAddress().getState(),
                        item.getAddressBookAddress().getZip(),
                        item.getAddressBookAddress().getCountry().getId());
            }
            return billingAddress;
        }
        return null;
    }
}

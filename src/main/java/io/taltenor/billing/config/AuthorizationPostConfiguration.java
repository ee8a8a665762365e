/*
 * After injection, registers a Jackson deserializer for ResourceIdPath on the shared ObjectMapper.
 * It then tells the resource resolver how to load Account and Contract instances by id through
 * their services. It is inactive under the test profile.
 */
package io.taltenor.billing.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import io.taltenor.auth.clientv2.StandardResourceResolver;
import io.taltenor.auth.domainv2.AuthEntityResolver;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPathConverter;
import io.taltenor.billing.domain.account.Account;
import io.taltenor.billing.domain.account.AccountService;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("!test")
public class AuthorizationPostConfiguration {
    @Autowired
    private StandardResourceResolver standardResourceResolver;
    @Autowired
    private AccountService accountService;
    @Autowired
    private ContractService contractService;
    @Autowired
    private AuthEntityResolver authEntityResolver;
    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Runs once, after all five fields are injected. The deserializer only affects JSON read
     * through this same ObjectMapper instance.
     */
    @PostConstruct
    public void setupResourceResolver() {
        objectMapper.registerModules(
                new SimpleModule().addDeserializer(ResourceIdPath.class, new ResourceIdPathConverter.ResourceIdPathJsonDeserialize()));
        // Constructed only for its side effects; the instance itself is not kept.
        new ResourceIdPathConverter(authEntityResolver);
        // setOptTypeResolution returns the resolver, which lets the calls chain. Each call maps an
        // entity class to the service method that fetches it by id.
        standardResourceResolver
                .setOptTypeResolution(Account.class, accountService::getAccountById)
                .setOptTypeResolution(Contract.class, contractService::getContractById);
    }
}

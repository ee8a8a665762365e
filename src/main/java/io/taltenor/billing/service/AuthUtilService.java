package io.taltenor.billing.service;

import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.auth.domainv2.AuthEntityResolver;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.common.util.rest.errors.PermissionDeniedException;

import java.util.UUID;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Maps billing operations onto authorization checks in the "io.taltenor.billing" domain. Every
 * validate method returns normally when access is allowed and otherwise throws
 * PermissionDeniedException.
 */
@Service
@Slf4j
public class AuthUtilService {
    public static final String ACCOUNT_RESOURCE_TYPE = "account";
    public static final String PAYMENT_PROFILE_RESOURCE_TYPE = "payment-profile";
    public static final String SELF_SERVICE_SUBSCRIPTION_RESOURCE_TYPE = "self-service-subscription";
    public static final String ENTERPRISE_SUBSCRIPTION_RESOURCE_TYPE = "enterprise-subscription";
    private static final String BILLING_DOMAIN = "io.taltenor.billing";
    private static final String CREATE_ACTION = "create";
    private static final String READ_ACTION = "read";
    private static final String UPDATE_ACTION = "update";
    private static final String DELETE_ACTION = "delete";

    private final AuthEntityResolver authEntityResolver;
    /**
     * Written only inside synchronized methods. It is volatile so that threads reading it outside
     * the lock see the fully built settings object.
     */
    private volatile AuthSettings authSettings;
    /**
     * Always false as constructed here. When true, every validate method returns at once, and
     * getAuthSettings no longer loads anything and may return null.
     */
    private final boolean disableAuthCheck;

    @Autowired
    public AuthUtilService(AuthEntityResolver authEntityResolver) {
        this.authEntityResolver = authEntityResolver;
        disableAuthCheck = false;
    }

    /**
     * Loads the domain and resource types on first use, then reuses them for the life of the bean.
     * If loading throws, the field stays null and the next call tries again.
     */
    private synchronized AuthSettings getAuthSettings() {
        if (authSettings == null && !disableAuthCheck) {
            refreshAuthSettings();
        }

        return this.authSettings;
    }

    /**
     * Each orElseThrow raises NoSuchElementException when the domain or a resource type is
     * missing. The validate methods turn that into PermissionDeniedException.
     */
    private synchronized void refreshAuthSettings() {
        Domain billingDomain = authEntityResolver.getDomain(BILLING_DOMAIN).orElseThrow();
        ResourceType account = authEntityResolver.getResourceType(ACCOUNT_RESOURCE_TYPE, billingDomain.getId()).orElseThrow();
        ResourceType paymentProfile = authEntityResolver.getResourceType(PAYMENT_PROFILE_RESOURCE_TYPE, billingDomain.getId()).orElseThrow();
        ResourceType enterpriseSubscription = authEntityResolver.getResourceType(ENTERPRISE_SUBSCRIPTION_RESOURCE_TYPE, billingDomain.getId()).orElseThrow();
        ResourceType selfServiceSubscription = authEntityResolver.getResourceType(SELF_SERVICE_SUBSCRIPTION_RESOURCE_TYPE, billingDomain.getId()).orElseThrow();

        // Assigned only after all five lookups succeed, so a failed lookup never leaves a partly
        // filled settings object in place.
        authSettings = new AuthSettings(billingDomain, account, paymentProfile, enterpriseSubscription, selfServiceSubscription);
    }

    /**
     * Unlike the validate methods, the three path builders resolve the domain and types on every
     * call and do not use the cached settings. A missing domain or type reaches the caller as
     * NoSuchElementException, not as PermissionDeniedException.
     */
    public String getSelfServiceSubscriptionResourcePath(UUID billingAccountId) {
        Domain billingDomain = this.authEntityResolver.getDomain(BILLING_DOMAIN).orElseThrow();
        ResourceType accountType = this.authEntityResolver.getResourceType(ACCOUNT_RESOURCE_TYPE, billingDomain.getId()).orElseThrow();
        ResourceType selfServiceSubscriptionType = this.authEntityResolver.getResourceType(SELF_SERVICE_SUBSCRIPTION_RESOURCE_TYPE, billingDomain.getId()).orElseThrow();
        // The subscription type carries no instance id. The only id in the path is the billing
        // account it sits under.
        return ResourceIdPath.to(selfServiceSubscriptionType, null).withParent(accountType, billingAccountId).build().toCanonicalString(billingDomain);
    }

    public String getEnterpriseSubscriptionResourcePath(UUID billingAccountId) {
        Domain billingDomain = this.authEntityResolver.getDomain(BILLING_DOMAIN).orElseThrow();
        ResourceType accountType = this.authEntityResolver.getResourceType(ACCOUNT_RESOURCE_TYPE, billingDomain.getId()).orElseThrow();
        ResourceType enterpriseSubscriptionType = this.authEntityResolver.getResourceType(ENTERPRISE_SUBSCRIPTION_RESOURCE_TYPE, billingDomain.getId()).orElseThrow();
        return ResourceIdPath.to(enterpriseSubscriptionType, null).withParent(accountType, billingAccountId).build().toCanonicalString(billingDomain);
    }

    public String getBillingAccountResourcePath(UUID billingAccountId) {
        Domain billingDomain = this.authEntityResolver.getDomain(BILLING_DOMAIN).orElseThrow();
        ResourceType accountType = this.authEntityResolver.getResourceType(ACCOUNT_RESOURCE_TYPE, billingDomain.getId()).orElseThrow();
        return ResourceIdPath.to(accountType, billingAccountId).build().toCanonicalString(billingDomain);
    }

    /**
     * Account admin has no action of its own. It passes exactly when delete on the same account is
     * allowed.
     */
    public void validateAccountAdmin(UUID billingAccountId) {
        if (disableAuthCheck) {
            return;
        }

        validateAccountDelete(billingAccountId);
    }

    /**
     * Create is checked against the account type with no instance id, because no account id exists
     * yet.
     */
    public void validateAccountCreate() {
        if (disableAuthCheck) {
            return;
        }
        AuthorizationContext authz = AuthorizationContext.getContext();
        // With no authorization context on this thread the request is denied rather than allowed.
        if (authz == null) {
            throw new PermissionDeniedException();
        }
        // Every failure in this block becomes a plain PermissionDeniedException: a failed settings
        // load, a failed path build, an exception from isAuthorized, and the denial thrown below.
        // The original cause is not kept.
        try {
            // Called for its side effect. The next line reads the field directly and relies on
            // this call having filled it.
            getAuthSettings();
            boolean allowed = authz.isAuthorized(BILLING_DOMAIN, ACCOUNT_RESOURCE_TYPE, CREATE_ACTION,
                    ResourceIdPath.to(authSettings.getAccount(),null).build());
            if (!allowed) {
                throw new PermissionDeniedException();
            }
        } catch (Exception e) {
            throw new PermissionDeniedException();
        }
    }

    public void validatePaymentProfileCreate(UUID billingAccountId) {
        if (disableAuthCheck) {
            return;
        }
        AuthorizationContext authz = AuthorizationContext.getContext();
        if (authz == null) {
            throw new PermissionDeniedException();
        }
        try {
            getAuthSettings();
            // The payment-profile path has no profile id and is scoped only by its parent account.
            // The check therefore covers all payment profiles of that account, not one profile.
            boolean allowed = authz.isAuthorized(
                    BILLING_DOMAIN,
                    PAYMENT_PROFILE_RESOURCE_TYPE,
                    CREATE_ACTION,
                    ResourceIdPath.to(authSettings.getPaymentProfile(), null).withParent(authSettings.getAccount(), billingAccountId).build()
            );
            if (!allowed) {
                throw new PermissionDeniedException();
            }
        } catch (Exception e) {
            throw new PermissionDeniedException();
        }
    }

    public void validateSelfServiceSubscriptionCreate(UUID billingAccountId) {
        if (disableAuthCheck) {
            return;
        }
        AuthorizationContext authz = AuthorizationContext.getContext();
        if (authz == null) {
            throw new PermissionDeniedException();
        }
        try {
            getAuthSettings();
            boolean allowed = authz.isAuthorized(
                    BILLING_DOMAIN,
                    SELF_SERVICE_SUBSCRIPTION_RESOURCE_TYPE,
                    CREATE_ACTION,
                    ResourceIdPath.to(authSettings.getSelfServiceSubscription(), null).withParent(authSettings.getAccount(), billingAccountId).build()
            );
            if (!allowed) {
                throw new PermissionDeniedException();
            }
        } catch (Exception e) {
            throw new PermissionDeniedException();
        }
    }

    public void validateEnterpriseSubscriptionCreate(UUID billingAccountId) {
        if (disableAuthCheck) {
            return;
        }
        AuthorizationContext authz = AuthorizationContext.getContext();
        if (authz == null) {
            throw new PermissionDeniedException();
        }
        try {
            getAuthSettings();
            boolean allowed = authz.isAuthorized(
                    BILLING_DOMAIN,
                    ENTERPRISE_SUBSCRIPTION_RESOURCE_TYPE,
                    CREATE_ACTION,
                    ResourceIdPath.to(authSettings.getEnterpriseSubscription(), null).withParent(authSettings.getAccount(), billingAccountId).build()
            );
            if (!allowed) {
                throw new PermissionDeniedException();
            }
        } catch (Exception e) {
            throw new PermissionDeniedException();
        }
    }

    /**
     * Checks create on enterprise subscriptions with no parent account. Only a grant that covers
     * the type as a whole, not one scoped to a single account, can pass.
     */
    public void validateSubscriptionEvent() {
        if (disableAuthCheck) {
            return;
        }
        AuthorizationContext authz = AuthorizationContext.getContext();
        if (authz == null) {
            throw new PermissionDeniedException();
        }
        try {
            getAuthSettings();
            boolean allowed = authz.isAuthorized(
                    BILLING_DOMAIN,
                    ENTERPRISE_SUBSCRIPTION_RESOURCE_TYPE,
                    CREATE_ACTION,
                    ResourceIdPath.to(authSettings.getEnterpriseSubscription(), null).build()
            );
            if (!allowed) {
                throw new PermissionDeniedException();
            }
        } catch (Exception e) {
            throw new PermissionDeniedException();
        }
    }

    /**
     * The account path carries the account id itself, not a parent.
     */
    public void validateAccountRead(UUID billingAccountId) {
        if (disableAuthCheck) {
            return;
        }
        AuthorizationContext authz = AuthorizationContext.getContext();
        if (authz == null) {
            throw new PermissionDeniedException();
        }

        try {
            getAuthSettings();
            boolean allowed = authz.isAuthorized(
                    BILLING_DOMAIN,
                    ACCOUNT_RESOURCE_TYPE,
                    READ_ACTION,
                    ResourceIdPath.to(authSettings.getAccount(), billingAccountId).build()
            );
            if (!allowed) {
                throw new PermissionDeniedException();
            }
        } catch (Exception e) {
            throw new PermissionDeniedException();
        }
    }

    /**
     * Uses the same read action as validateAccountRead but with no account id. Passing requires
     * read rights on the account type as a whole.
     */
    public void validateAccountReadAll() {
        if (disableAuthCheck) {
            return;
        }
        AuthorizationContext authz = AuthorizationContext.getContext();
        if (authz == null) {
            throw new PermissionDeniedException();
        }

        try {
            getAuthSettings();
            boolean allowed = authz.isAuthorized(
                    BILLING_DOMAIN,
                    ACCOUNT_RESOURCE_TYPE,
                    READ_ACTION,
                    ResourceIdPath.to(authSettings.getAccount(), null).build()
            );
            if (!allowed) {
                throw new PermissionDeniedException();
            }
        } catch (Exception e) {
            throw new PermissionDeniedException();
        }
    }

    public void validatePaymentProfileRead(UUID billingAccountId) {
        if (disableAuthCheck) {
            return;
        }

        AuthorizationContext authz = AuthorizationContext.getContext();
        if (authz == null) {
            throw new PermissionDeniedException();
        }

        try {
            getAuthSettings();
            boolean allowed = authz.isAuthorized(
                    BILLING_DOMAIN,
                    PAYMENT_PROFILE_RESOURCE_TYPE,
                    READ_ACTION,
                    ResourceIdPath.to(authSettings.getPaymentProfile(), null).withParent(authSettings.getAccount(), billingAccountId).build()
            );
            if (!allowed) {
                throw new PermissionDeniedException();
            }
        } catch (Exception e) {
            throw new PermissionDeniedException();
        }
    }

    /**
     * Same as the per-account read, but without the account parent, so it needs rights across all
     * self-service subscriptions.
     */
    public void validateSelfServiceSubscriptionReadAll() {
        if (disableAuthCheck) {
            return;
        }

        AuthorizationContext authz = AuthorizationContext.getContext();
        if (authz == null) {
            throw new PermissionDeniedException();
        }

        try {
            getAuthSettings();
            boolean allowed = authz.isAuthorized(
                    BILLING_DOMAIN,
                    SELF_SERVICE_SUBSCRIPTION_RESOURCE_TYPE,
                    READ_ACTION,
                    ResourceIdPath.to(authSettings.getSelfServiceSubscription(), null).build()
            );
            if (!allowed) {
                throw new PermissionDeniedException();
            }
        } catch (Exception e) {
            throw new PermissionDeniedException();
        }
    }

    public void validateSelfServiceSubscriptionRead(UUID billingAccountId) {
        if (disableAuthCheck) {
            return;
        }

        AuthorizationContext authz = AuthorizationContext.getContext();
        if (authz == null) {
            throw new PermissionDeniedException();
        }

        try {
            getAuthSettings();
            boolean allowed = authz.isAuthorized(
                    BILLING_DOMAIN,
                    SELF_SERVICE_SUBSCRIPTION_RESOURCE_TYPE,
                    READ_ACTION,
                    ResourceIdPath.to(authSettings.getSelfServiceSubscription(), null).withParent(authSettings.getAccount(), billingAccountId).build()
            );
            if (!allowed) {
                throw new PermissionDeniedException();
            }
        } catch (Exception e) {
            throw new PermissionDeniedException();
        }
    }

    public void validateEnterpriseSubscriptionRead(UUID billingAccountId) {
        if (disableAuthCheck) {
            return;
        }

        AuthorizationContext authz = AuthorizationContext.getContext();
        if (authz == null) {
            throw new PermissionDeniedException();
        }

        try {
            getAuthSettings();
            boolean allowed = authz.isAuthorized(
                    BILLING_DOMAIN,
                    ENTERPRISE_SUBSCRIPTION_RESOURCE_TYPE,
                    READ_ACTION,
                    ResourceIdPath.to(authSettings.getEnterpriseSubscription(), null).withParent(authSettings.getAccount(), billingAccountId).build()
            );
            if (!allowed) {
                throw new PermissionDeniedException();
            }
        } catch (Exception e) {
            throw new PermissionDeniedException();
        }
    }

    public void validateEnterpriseSubscriptionReadAll() {
        if (disableAuthCheck) {
            return;
        }

        AuthorizationContext authz = AuthorizationContext.getContext();
        if (authz == null) {
            throw new PermissionDeniedException();
        }

        try {
            getAuthSettings();
            boolean allowed = authz.isAuthorized(
                    BILLING_DOMAIN,
                    ENTERPRISE_SUBSCRIPTION_RESOURCE_TYPE,
                    READ_ACTION,
                    ResourceIdPath.to(authSettings.getEnterpriseSubscription(), null).build()
            );
            if (!allowed) {
                throw new PermissionDeniedException();
            }
        } catch (Exception e) {
            throw new PermissionDeniedException();
        }
    }

    public void validateAccountUpdate(UUID billingAccountId) {
        if (disableAuthCheck) {
            return;
        }

        AuthorizationContext authz = AuthorizationContext.getContext();
        if (authz == null) {
            throw new PermissionDeniedException();
        }

        try {
            getAuthSettings();
            boolean allowed = authz.isAuthorized(
                    BILLING_DOMAIN,
                    ACCOUNT_RESOURCE_TYPE,
                    UPDATE_ACTION,
                    ResourceIdPath.to(authSettings.getAccount(), billingAccountId).build()
            );
            if (!allowed) {
                throw new PermissionDeniedException();
            }
        } catch (Exception e) {
            throw new PermissionDeniedException();
        }
    }

    public void validatePaymentProfileUpdate(UUID billingAccountId) {
        if (disableAuthCheck) {
            return;
        }

        AuthorizationContext authz = AuthorizationContext.getContext();
        if (authz == null) {
            throw new PermissionDeniedException();
        }

        try {
            getAuthSettings();
            boolean allowed = authz.isAuthorized(
                    BILLING_DOMAIN,
                    PAYMENT_PROFILE_RESOURCE_TYPE,
                    UPDATE_ACTION,
                    ResourceIdPath.to(authSettings.getPaymentProfile(), null).withParent(authSettings.getAccount(), billingAccountId).build()
            );
            if (!allowed) {
                throw new PermissionDeniedException();
            }
        } catch (Exception e) {
            throw new PermissionDeniedException();
        }
    }

    public void validateSelfServiceSubscriptionUpdate(UUID billingAccountId) {
        if (disableAuthCheck) {
            return;
        }

        AuthorizationContext authz = AuthorizationContext.getContext();
        if (authz == null) {
            throw new PermissionDeniedException();
        }

        try {
            getAuthSettings();
            boolean allowed = authz.isAuthorized(
                    BILLING_DOMAIN,
                    SELF_SERVICE_SUBSCRIPTION_RESOURCE_TYPE,
                    UPDATE_ACTION,
                    ResourceIdPath.to(authSettings.getSelfServiceSubscription(), null).withParent(authSettings.getAccount(), billingAccountId).build()
            );
            if (!allowed) {
                throw new PermissionDeniedException();
            }
        } catch (Exception e) {
            throw new PermissionDeniedException();
        }
    }

    public void validateEnterpriseSubscriptionUpdate(UUID billingAccountId) {
        if (disableAuthCheck) {
            return;
        }

        AuthorizationContext authz = AuthorizationContext.getContext();
        if (authz == null) {
            throw new PermissionDeniedException();
        }

        try {
            getAuthSettings();
            boolean allowed = authz.isAuthorized(
                    BILLING_DOMAIN,
                    ENTERPRISE_SUBSCRIPTION_RESOURCE_TYPE,
                    UPDATE_ACTION,
                    ResourceIdPath.to(authSettings.getEnterpriseSubscription(), null).withParent(authSettings.getAccount(), billingAccountId).build()
            );
            if (!allowed) {
                throw new PermissionDeniedException();
            }
        } catch (Exception e) {
            throw new PermissionDeniedException();
        }
    }

    public void validateAccountDelete(UUID billingAccountId) {
        if (disableAuthCheck) {
            return;
        }

        AuthorizationContext authz = AuthorizationContext.getContext();
        if (authz == null) {
            throw new PermissionDeniedException();
        }

        try {
            getAuthSettings();
            boolean allowed = authz.isAuthorized(
                    BILLING_DOMAIN,
                    ACCOUNT_RESOURCE_TYPE,
                    DELETE_ACTION,
                    ResourceIdPath.to(authSettings.getAccount(), billingAccountId).build()
            );
            if (!allowed) {
                throw new PermissionDeniedException();
            }
        } catch (Exception e) {
            throw new PermissionDeniedException();
        }
    }

    public void validatePaymentProfileDelete(UUID billingAccountId) {
        if (disableAuthCheck) {
            return;
        }

        AuthorizationContext authz = AuthorizationContext.getContext();
        if (authz == null) {
            throw new PermissionDeniedException();
        }

        try {
            getAuthSettings();
            boolean allowed = authz.isAuthorized(
                    BILLING_DOMAIN,
                    PAYMENT_PROFILE_RESOURCE_TYPE,
                    DELETE_ACTION,
                    ResourceIdPath.to(authSettings.getPaymentProfile(), null).withParent(authSettings.getAccount(), billingAccountId).build()
            );
            if (!allowed) {
                throw new PermissionDeniedException();
            }
        } catch (Exception e) {
            throw new PermissionDeniedException();
        }
    }

    public void validateSelfServiceSubscriptionDelete(UUID billingAccountId) {
        if (disableAuthCheck) {
            return;
        }

        AuthorizationContext authz = AuthorizationContext.getContext();
        if (authz == null) {
            throw new PermissionDeniedException();
        }

        try {
            getAuthSettings();
            boolean allowed = authz.isAuthorized(
                    BILLING_DOMAIN,
                    SELF_SERVICE_SUBSCRIPTION_RESOURCE_TYPE,
                    DELETE_ACTION,
                    ResourceIdPath.to(authSettings.getSelfServiceSubscription(), null).withParent(authSettings.getAccount(), billingAccountId).build()
            );
            if (!allowed) {
                throw new PermissionDeniedException();
            }
        } catch (Exception e) {
            throw new PermissionDeniedException();
        }
    }

    public void validateEnterpriseSubscriptionDelete(UUID billingAccountId) {
        if (disableAuthCheck) {
            return;
        }

        AuthorizationContext authz = AuthorizationContext.getContext();
        if (authz == null) {
            throw new PermissionDeniedException();
        }

        try {
            getAuthSettings();
            boolean allowed = authz.isAuthorized(
                    BILLING_DOMAIN,
                    ENTERPRISE_SUBSCRIPTION_RESOURCE_TYPE,
                    DELETE_ACTION,
                    ResourceIdPath.to(authSettings.getEnterpriseSubscription(), null).withParent(authSettings.getAccount(), billingAccountId).build()
            );
            if (!allowed) {
                throw new PermissionDeniedException();
            }
        } catch (Exception e) {
            throw new PermissionDeniedException();
        }
    }

    @Value
    private static class AuthSettings {
        /**
         * Loaded and stored, but the validate methods pass the BILLING_DOMAIN string to
         * isAuthorized instead of this object.
         */
        Domain billingDomain;
        ResourceType account;
        ResourceType paymentProfile;
        ResourceType enterpriseSubscription;
        ResourceType selfServiceSubscription;
    }
}

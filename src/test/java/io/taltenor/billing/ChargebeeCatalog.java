package io.taltenor.billing;

import io.taltenor.billing.config.ChargebeePlan;
import io.taltenor.billing.config.OverageMeteringConfig;

import java.util.Map;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Seeds the Chargebee catalog of the stand-in (stubs/standin) from the settings, so that plan prices can be found:
 * every plan of io.taltenor.billing.chargebee.plans and its entitled items get a USD monthly and a USD yearly item price
 * (id {@code <item id>-USD-Monthly|Yearly}; self-service plans are free, enterprise plans cost PLAN_PRICE_CENTS a month,
 * entitled items ITEM_PRICE_CENTS a unit or flat); metered entitled items are mandatory attached items of their plan (Chargebee adds
 * them to each new subscription of the plan); every price id of io.taltenor.billing.overage.metering is a charge item price.
 * Idempotent: what the stand-in already holds is kept. {@link ServiceTest} seeds it before the first test of a run.
 */
public final class ChargebeeCatalog {

    /**
     * Enterprise plan price for a month; a year costs 12 times as much, 120000.
     */
    public static final long PLAN_PRICE_CENTS = 10000;
    /**
     * Entitled item price, charged per unit or flat depending on the item's unit.
     */
    public static final long ITEM_PRICE_CENTS = 500;
    /**
     * Per-unit price of every overage charge item price.
     */
    public static final long OVERAGE_PRICE_CENTS = 100;

    private static final String API = ServiceTest.STANDIN + "/api/v2";
    /**
     * Default error handling throws HttpClientErrorException on a 4xx, which post relies on to
     * recognise duplicates.
     */
    private static final RestTemplate STANDIN = new RestTemplate();

    private ChargebeeCatalog() {
    }

    public static void seed(Environment environment) {
        Binder binder = Binder.get(environment);
        // Missing settings bind to empty maps, so nothing is seeded for them.
        Map<String, ChargebeePlan> plans = binder.bind("io.taltenor.billing.chargebee.plans",
                Bindable.mapOf(String.class, ChargebeePlan.class)).orElse(Map.of());
        Map<String, OverageMeteringConfig> overages = binder.bind("io.taltenor.billing.overage.metering",
                Bindable.mapOf(String.class, OverageMeteringConfig.class)).orElse(Map.of());

        plans.values().forEach(plan -> {
            // Each item is posted before its prices, and the plan and the addon are posted before
            // their attachment.
            item(plan.getId(), "plan", false);
            // Self-service plans cost 0 a month and 0 a year; enterprise plans cost 10000 and
            // 120000.
            prices(plan.getId(), "flat_fee", plan.getType() == ChargebeePlan.PlanType.SelfService ? 0 : PLAN_PRICE_CENTS);
            plan.getEntitledItems().forEach(entitledItem -> {
                item(entitledItem.getId(), "addon", entitledItem.isMetered());
                // Only the unit "FlatFee" gives flat_fee; any other unit, null included, gives
                // per_unit.
                prices(entitledItem.getId(), "FlatFee".equals(entitledItem.getUnit()) ? "flat_fee" : "per_unit", ITEM_PRICE_CENTS);
                if (entitledItem.isMetered()) {
                    post("/items/" + plan.getId() + "/attached_items", "item_id", entitledItem.getId(), "type", "mandatory");
                }
            });
        });
        overages.values().forEach(overage -> overage.getSubscriptionItems().forEach(subscriptionItem -> {
            // The item id is the price id without a trailing -USD-Monthly, e.g.
            // Taltenor-Enterprise-Endpoint-Overage-USD-Monthly gives
            // Taltenor-Enterprise-Endpoint-Overage. An id without that suffix is used whole.
            String itemId = subscriptionItem.getPriceId().replaceAll("-USD-Monthly$", "");
            item(itemId, "charge", false);
            // No period is sent: this is the price of a charge item, unlike the monthly and yearly
            // plan and addon prices.
            post("/item_prices", "id", subscriptionItem.getPriceId(), "item_id", itemId, "pricing_model", "per_unit",
                    "price", String.valueOf(OVERAGE_PRICE_CENTS), "currency_code", "USD");
        }));
    }

    private static void item(String id, String type, boolean metered) {
        post("/items", "id", id, "name", id, "type", type, "metered", String.valueOf(metered));
    }

    /**
     * Posts the monthly price and a yearly price of 12 times it, e.g. 500 gives 6000.
     */
    private static void prices(String itemId, String pricingModel, long monthlyCents) {
        post("/item_prices", "id", itemId + "-USD-Monthly", "item_id", itemId, "pricing_model", pricingModel,
                "price", String.valueOf(monthlyCents), "currency_code", "USD", "period", "1", "period_unit", "month");
        post("/item_prices", "id", itemId + "-USD-Yearly", "item_id", itemId, "pricing_model", pricingModel,
                "price", String.valueOf(12 * monthlyCents), "currency_code", "USD", "period", "1", "period_unit", "year");
    }

    /**
     * keyValues alternates name and value; an odd count throws ArrayIndexOutOfBoundsException. A
     * 4xx whose body mentions duplicate_entry is ignored, which makes reseeding idempotent; any
     * other 4xx, and every 5xx, propagates.
     */
    private static void post(String path, String... keyValues) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            form.add(keyValues[i], keyValues[i + 1]);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth("test_local_key", "");
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        try {
            STANDIN.postForEntity(API + path, new HttpEntity<>(form, headers), String.class);
        } catch (HttpClientErrorException e) {
            if (!e.getResponseBodyAsString().contains("duplicate_entry")) {
                throw e;
            }
        }
    }
}

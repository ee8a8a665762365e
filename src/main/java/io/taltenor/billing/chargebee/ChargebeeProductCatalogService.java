/*
 * Reads Chargebee catalog data: one item by id, all prices of an item fetched page by page, and
 * one fixed item. Spring passes the API key and site into the constructor and runs init before the
 * bean is used; init sets the client's global environment, which every request depends on. Errors
 * are logged, and getItem and getItemPrice return null or the prices gathered so far, while
 * getPlan rethrows.
 */
package io.taltenor.billing.chargebee;

import com.chargebee.Environment;
import com.chargebee.ListResult;
import com.chargebee.Result;
import com.chargebee.models.Item;
import com.chargebee.models.ItemPrice;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ChargebeeProductCatalogService {

    private final String apiKey;
    private final String environment;

    @Autowired
    public ChargebeeProductCatalogService(
            @Value("${io.taltenor.billing.chargebee.apikey:YOUR_API_KEY}") String apiKey,
            @Value("${io.taltenor.billing.chargebee.environment:YOUR_SITE}") String environment) {
        this.apiKey = apiKey;
        this.environment = environment;
    }

    @PostConstruct
    public void init() {
        // Environment.configure sets process-wide client settings, so every later request from any
        // caller uses this site and key.
        Environment.configure(environment, apiKey);
    }

    public Item getItem(String itemId) {
        Result plan = null;
        try {
            plan = Item.retrieve(itemId)
                    .request();
        } catch (Exception e) {
            log.error("Error retrieving item for id : {}", itemId, e);
        }
        // Null means retrieval threw, so callers must check for it.
        return plan != null ? plan.item() : null;
    }

    public List<ItemPrice> getItemPrice(String itemId) {
        List<ItemPrice> itemPrices = new ArrayList<>();
        String offset = null;

        try {
            do {
                ItemPrice.ItemPriceListRequest request = ItemPrice.list()
                        .itemId().is(itemId)
                        .limit(100)
                        .offset(offset);

                ListResult listResult = request.request();

                // Each page holds at most 100 prices, and the loop stops once no next offset comes
                // back; for 230 prices the calls return 100, 100 and 30.
                if (listResult.size() > 0) {
                    itemPrices.addAll(listResult.stream()
                            .map(entry -> entry.itemPrice())
                            .collect(Collectors.toList()));

                    offset = listResult.nextOffset();
                } else {
                    log.info("No results found for itemId: {}", itemId);
                    break;
                }
            } while (offset != null);
        } catch (Exception e) {
            // A failure partway through paging keeps the pages already added, so the returned list
            // may be partial rather than empty.
            log.error("Error fetching item prices", e);
        }

        return itemPrices;
    }

    public Result getPlan() {
        try {
            return Item.retrieve("taltenor-basic")
                    .request();
        } catch (Exception e) {
            log.error("Error fetching plans from Chargebee : ", e);
            throw new IllegalStateException("Unable to fetch plans.", e);
        }
    }
}

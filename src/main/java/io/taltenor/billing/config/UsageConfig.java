/*
 * binds the properties under io.taltenor.billing.netsuite.usage into a map from each key to a list
 * of strings; itemMap stays null if no such properties are bound.
 */
package io.taltenor.billing.config;

import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "io.taltenor.billing.netsuite.usage")
public class UsageConfig {
    private Map<String, List<String>> itemMap;

    public Map<String, List<String>> getItemMap() {
        return itemMap;
    }

    public void setItemMap(Map<String, List<String>> itemMap) {
        this.itemMap = itemMap;
    }
}

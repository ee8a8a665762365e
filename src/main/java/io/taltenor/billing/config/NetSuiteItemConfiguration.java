package io.taltenor.billing.config;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

//collects every JSON property as a list of item names keyed by the property name
@Data
public class NetSuiteItemConfiguration {

    /**
     * Jackson calls addConfig once per JSON property, so a repeated key keeps only its last list.
     */
    private Map<String, List<String>> suiteItemConfig = new HashMap<>();

    @JsonAnySetter
    public void addConfig(String key, List<String> value) {
        suiteItemConfig.put(key, value);
    }

}

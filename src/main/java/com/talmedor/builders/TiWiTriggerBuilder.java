/*
 * Gathers a name, a description, flags and a list of conditions, then nests them into a
 * request-body map whose data entry holds metaData, conditionalMap, flags and targetList.
 */
package com.talmedor.builders;

import com.talmedor.models.TiWiTrigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TiWiTriggerBuilder {

    private String name;
    private String description;
    private List<TiWiTrigger.TriggerFlag> flags;
    private List<Map<String, Object>> conditionals;

    /**
     * Both lists start empty; name and description stay null until set, and build then stores them
     * as null.
     */
    public TiWiTriggerBuilder() {
        this.conditionals = new ArrayList<>();
        this.flags = new ArrayList<>();
    }

    /**
     * Calls this() first so both lists exist before the fields are set.
     */
    public TiWiTriggerBuilder(String name, String description) {
        this();
        this.name = name;
        this.description = description;
    }

    public TiWiTriggerBuilder name(String name) {
        this.name = name;
        return this;
    }

    public TiWiTriggerBuilder description(String description) {
        this.description = description;
        return this;
    }

    public TiWiTriggerBuilder addFlag(TiWiTrigger.TriggerFlag flag) {
        this.flags.add(flag);
        return this;
    }

    public TiWiTriggerBuilder addFlags(TiWiTrigger.TriggerFlag... flags) {
        Collections.addAll(this.flags, flags);
        return this;
    }

    /**
     * Each call appends one map holding the abbreviations of the type and the equality, the path
     * and the value, so conditions keep the order they were added in; a null type or equality
     * throws NullPointerException.
     */
    public TiWiTriggerBuilder addConditional(TiWiTrigger.TriggerType conditionType, TiWiTrigger.TriggerEquality conditional, String path, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put("conditionType", conditionType.abbreviation());
        map.put("conditional", conditional.abbreviation());
        map.put("path", path);
        map.put("value", value);

        this.conditionals.add(map);

        return this;
    }

    public Map<String, Object> build() {
        Map<String, Object> body = new HashMap<>();
        Map<String, Object> data = new HashMap<>();
        Map<String, String> metaData = new HashMap<>();

        metaData.put("name", name);
        metaData.put("description", description);

        data.put("metaData", metaData);
        // The builder's own lists are stored, not copies, so adding to the builder after build
        // also changes the map already returned.
        data.put("conditionalMap", conditionals);
        // Flags stay a List here, unlike the array the subscription builder produces, and
        // targetList is always 0.
        data.put("flags", flags);
        data.put("targetList", 0);

        body.put("data", data);

        return body;
    }
}

/*
 * Collects a trigger id and a list of flags through chained setters, and build turns them into a
 * request-body map.
 */
package com.talmedor.builders;

import com.talmedor.models.TiWiSubscription;
import com.talmedor.models.TiWiTrigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TiWiSubscriptionBuilder {
    private String triggerId;
    private List<TiWiTrigger.TriggerFlag> flags;

    public TiWiSubscriptionBuilder() {
        this.triggerId = "";
        this.flags = new ArrayList<>();
    }

    /**
     * Starts from an existing subscription's trigger id and from the list that getFlags returned;
     * addFlag then appends to that list.
     */
    public TiWiSubscriptionBuilder(TiWiSubscription subscription) {
        this.triggerId = subscription.getTriggerId();
        this.flags = subscription.getFlags();
    }

    public TiWiSubscriptionBuilder setTriggerId(String triggerId) {
        this.triggerId = triggerId;
        return this;
    }

    public TiWiSubscriptionBuilder addFlag(TiWiTrigger.TriggerFlag flag) {
        this.flags.add(flag);
        return this;
    }

    public TiWiSubscriptionBuilder addFlags(TiWiTrigger.TriggerFlag... flags) {
        Collections.addAll(this.flags, flags);
        return this;
    }

    /**
     * Flags go in as an array from toArray under flags, and the id goes under trigger_Id; a fresh
     * builder yields an empty id and an empty array, and repeated flags are kept.
     */
    public Map<String, Object> build() {
        Map<String, Object> body = new HashMap<>();

        body.put("flags", flags.toArray());
        body.put("trigger_Id", triggerId);

        return body;
    }

}

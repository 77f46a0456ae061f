/* Stand-in for Google Mobile Ads' AdRequest: not the real library. It only holds what the builder
 * was given (network extras per adapter class, keywords in the order added) so that code and tests
 * can see them; it talks to no ad service. */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdRequest {
    private final Map<Class<?>, Bundle> networkExtras;
    private final List<String> keywords;

    private AdRequest(Builder builder) {
        this.networkExtras = Collections.unmodifiableMap(new HashMap<>(builder.networkExtras));
        this.keywords = Collections.unmodifiableList(new ArrayList<>(builder.keywords));
    }

    /** The keywords added to the builder, in the order added. */
    public List<String> getKeywords() {
        return keywords;
    }

    /** The extras bundle added for this adapter class, or null if none was added. */
    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return networkExtras.get(adapterClass);
    }

    public static class Builder {
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();
        private final List<String> keywords = new ArrayList<>();

        public Builder() {
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            // Any class is accepted as the key here; the real builder takes only mediation adapter
            // classes.
            this.networkExtras.put(adapterClass, networkExtras);
            return this;
        }

        public Builder addKeyword(String keyword) {
            // Duplicates are kept here, in order, unlike the real AdRequest, whose getKeywords
            // returns a set.
            keywords.add(keyword);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}

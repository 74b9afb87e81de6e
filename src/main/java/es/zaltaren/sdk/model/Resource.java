/*
 * Gives cartography resources an identifier and an unmodifiable copy of their custom fields.
 * Equality and hash rest on the identifier alone.
 */
package es.zaltaren.sdk.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the cartography resources that the server identifies: floors, POIs and categories.
 */
public abstract class Resource {
    protected final String identifier;
    protected final Map<String, String> customFields;

    protected Resource(String identifier, Map<String, String> customFields) {
        this.identifier = identifier;
        // A null map becomes an empty one. Otherwise a copy is wrapped, so later changes to the
        // caller's map do not show here.
        this.customFields = customFields == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(customFields));
    }

    public String getIdentifier() {
        return identifier;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only for exactly the same class with the same non-null identifier. A Floor and a
        // Poi that share an id differ, and a resource with a null id equals nothing, not even
        // itself.
        return o != null && o.getClass() == getClass() && identifier != null
                && identifier.equals(((Resource) o).identifier);
    }

    @Override
    public int hashCode() {
        return identifier == null ? 0 : identifier.hashCode();
    }
}

package es.zaltaren.sdk.communication.remote;

import es.zaltaren.sdk.internal.db.CacheEntry;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class IdQuery {

    /**
     * Build the query param part of a url.
     * The resulting string may be empty.
     *
     * @param rawEntries List of {@link CacheEntry}s.
     * @return The query string.
     */
    public static String buildQueryString(List<CacheEntry> rawEntries) {
        // The set removes duplicate ids, so each id appears once. Set iteration order, and so
        // parameter order, is unspecified.
        Set<String> checkedIds = new HashSet<>();
        for (CacheEntry entry : rawEntries) {
            // The primary id wins whenever it is present.
            String checkedId = entry.hasPrimary() ? entry.primary.id : entry.secondary.id;
            checkedIds.add(checkedId);
        }

        StringBuilder sb = new StringBuilder();
        Iterator<String> iterator = checkedIds.iterator();
        while (iterator.hasNext()) {
            final String checkedId = iterator.next();
            // No trailing '&'. Ids x and y give "b=x&b=y" in either order, and an empty list gives
            // "".
            String format = iterator.hasNext() ? "b=%s&" : "b=%s";
            sb.append(String.format(format, checkedId));
        }
        return sb.toString();
    }
}

/*
 * Answers location lookups from LocationStore instead of a new fix, governed by a CacheConfig.
 * getCachedLocation returns null when caching is off or the last location is older than maxAgeMs.
 */
package es.zaltaren.sdk.location.internal.cache;

import es.zaltaren.sdk.model.location.Location;

public final class LocationCache {
   public CacheConfig config = new CacheConfig();

   /**
    * Reads LocationStore's current location rather than its last one; with no current location the
    * answer is false.
    */
   public static boolean hasIndoorLocation() {
      Location location = LocationStore.getCurrentLocation();
      if (location != null) {
         return location.isIndoor();
      }
      return false;
   }

   public final Location getCachedLocation() {
      Location result;
      if (!this.config.useCache) {
         result = null;
      } else {
         Location cachedLocation = LocationStore.getLastLocation();
         // A null cached location is not counted as too old, but null is returned anyway. Example:
         // a fix taken 40000 ms ago with maxAgeMs 30000 is dropped, while one taken 20000 ms ago
         // is returned.
         boolean isTooOld = cachedLocation != null && System.currentTimeMillis() - cachedLocation.getTime() > this.config.maxAgeMs;
         if (isTooOld) {
            result = null;
         } else {
            new StringBuilder("cachedLocation: ").append(cachedLocation);
            result = cachedLocation;
         }
      }

      return result;
   }
}

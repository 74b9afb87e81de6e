/*
 * Settings for LocationCache: whether cached locations may be returned and their maximum age.
 * fromRequest copies only the cache flag from a LocationRequest, so maxAgeMs keeps the
 * constructor's default of 30000 ms.
 */
package es.zaltaren.sdk.location.internal.cache;

import es.zaltaren.sdk.location.LocationRequest;

public final class CacheConfig {
   boolean useCache;
   int maxAgeMs;
   public static final CacheConfig.ConfigMarker defaults = new CacheConfig.ConfigMarker((byte)0);

   public static final CacheConfig fromRequest(LocationRequest request) {
      CacheConfig config = new CacheConfig();
      config.useCache = request.useLocationsCache();
      return config;
   }

   public CacheConfig() {
      this.maxAgeMs = 30000;
   }

   public static final class ConfigMarker {
      private ConfigMarker() {
      }

      public ConfigMarker(byte marker) {
         this();
      }
   }
}

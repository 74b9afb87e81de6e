/*
 * Picks the building that a Wi-Fi or similar scan belongs to. The scan's MAC strings are
 * deduplicated and parsed as decimal longs, then passed with the detector's own macs list and the
 * scan type to ModelApsDao.findMatchingBuildings. The building id of the first returned row is
 * used when that row's match count reaches minMatches. An empty scan, an empty result or a first
 * row below the threshold gives null.
 */
package es.zaltaren.sdk.location.internal.buildingdetection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import es.zaltaren.sdk.internal.db.BuildingMatches;
import es.zaltaren.sdk.internal.db.ModelApsDao;

import kotlin.collections.CollectionsKt;

public class BuildingDetector {
   private static final String TAG;
   public static final BuildingDetector.DefaultsMarker marker = new BuildingDetector.DefaultsMarker((byte)0);
   private final int minMatches;
   public List<String> macs;
   private final ModelApsDao database;

   public final String detect(ScansData scans) {
      Iterable distinctMacs = CollectionsKt.distinct(scans.macs);
      Collection destination = new ArrayList(CollectionsKt.collectionSizeOrDefault(distinctMacs, 10));
      Iterator iterator = distinctMacs.iterator();

      while(iterator.hasNext()) {
         String item = (String)iterator.next();
         // Each MAC must be a decimal number string; anything else throws NumberFormatException
         // out of detect.
         long mac = Long.parseLong(item);
         destination.add(mac);
      }

      List apMacs = (List)destination;
      if (apMacs.isEmpty()) {
         return null;
      } else {
         List matches = this.database.findMatchingBuildings(this.macs, CollectionsKt.toList(apMacs), scans.type);
         // Only the first row is checked, so the result depends on the order in which
         // findMatchingBuildings returns rows; with minMatches at 1, any first row with one or
         // more matches wins.
         if (!matches.isEmpty() && ((BuildingMatches)CollectionsKt.first(matches)).matches >= this.minMatches) {
            return ((BuildingMatches)CollectionsKt.first(matches)).buildingId;
         }
         return null;
      }
   }

   private BuildingDetector(ModelApsDao database) {
      this.database = database;
      this.minMatches = 1;
      this.macs = CollectionsKt.emptyList();
   }

   /**
    * The byte argument is ignored; every instance gets the private constructor's defaults of one
    * required match and an empty macs list.
    */
   public BuildingDetector(ModelApsDao database, byte marker) {
      this(database);
   }

   static {
      TAG = BuildingDetector.class.getSimpleName();
   }

   public static final class DefaultsMarker {
      private DefaultsMarker() {
      }

      public DefaultsMarker(byte marker) {
         this();
      }
   }
}

/*
 * Holds one scan's MAC address strings together with its scan type, the input that
 * BuildingDetector.detect reads. Equality, hashing and toString cover both fields and accept null
 * in either.
 */
package es.zaltaren.sdk.location.internal.buildingdetection;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ScansData {
   final List<String> macs;
   final String type;

   public ScansData(List<String> macs, String type) {
      this.macs = macs;
      this.type = type;
   }

   @Override
   public final boolean equals(Object o) {
      // The same instance is equal at once; otherwise both fields must match through null-tolerant
      // equality.
      if (this != o) {
         if (o instanceof ScansData) {
            ScansData other = (ScansData)o;
            if (Intrinsics.areEqual(this.macs, other.macs) && Intrinsics.areEqual(this.type, other.type)) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   @Override
   public final int hashCode() {
      List macs = this.macs;
      // Hash is 31 times the list hash plus the type hash, with null counting as 0; with both
      // fields null the hash is 0.
      int result = ((macs != null) ? macs.hashCode() : 0) * 31;
      String type = this.type;
      return result + ((type != null) ? type.hashCode() : 0);
   }

   @Override
   public final String toString() {
      return "ScansData(macs=" + this.macs + ", type=" + this.type + ")";
   }

}

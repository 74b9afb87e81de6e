/*
 * Holds one per-building count result, a building id and how many rows matched, with value
 * equality over both fields so equal results compare and hash alike.
 */
package es.zaltaren.sdk.internal.db;

import kotlin.jvm.internal.Intrinsics;

public final class BuildingMatches {
   public final String buildingId;
   public final int matches;
	
  public BuildingMatches(String buildingId, int matches) {
    
    this.buildingId = buildingId;
    this.matches = matches;
  }

  @Override
  public boolean equals(Object o) {
    
    if (this == o) {
      return true;
    } else if (o instanceof BuildingMatches) {
      BuildingMatches that = (BuildingMatches) o;
      return Intrinsics.areEqual(this.buildingId, that.buildingId)
       && (this.matches == that.matches);
    } 

    return false;
  }

  @Override
  public int hashCode() {
    
    // A null id hashes as 0, so a null id with matches 4 gives 31 * 0 + 4 = 4.
    int result = (buildingId != null ? buildingId.hashCode() : 0);
    result = 31 * result + matches;
    return result;
  }

  @Override
  public String toString() {
    return "BuildingMatches(buildingId=" + buildingId + ", matches=" + matches + ")";
  }
}

package es.zaltaren.sdk.internal.db;

import kotlin.jvm.internal.Intrinsics;

/**
 * One stored access point id for a building and type. All three fields together form the table
 * key.
 */
public final class ModelAp {

	public final String buildingId;

    final String type;

    final long id;
	
  public ModelAp(String buildingId, String type, long id) {
    
    this.buildingId = buildingId;
    this.type = type;
    this.id = id;
  }

  @Override
  public boolean equals(Object o) {
    
    if (this == o) {
      return true;
    } else if (o instanceof ModelAp) {
      ModelAp that = (ModelAp) o;
      return Intrinsics.areEqual(this.buildingId, that.buildingId)
       && Intrinsics.areEqual(this.type, that.type)
       && (this.id == that.id);
    } 

    return false;
  }

  @Override
  public int hashCode() {
    
    String buildingIdtemp = buildingId;
    int __result = (buildingIdtemp != null ? buildingIdtemp.hashCode() : 0);
    __result = 31 * __result + ((type != null) ? type.hashCode() : 0);
    // For example, id 5 contributes 5. Larger values fold the high and low 32 bits together.
    __result = 31 * __result + Long.valueOf(id).hashCode();
    return __result;
  }

  @Override
  public String toString() {
    return "ModelAp(buildingId=" + buildingId + ", type=" + type + ", id=" + id + ")";
  }
}

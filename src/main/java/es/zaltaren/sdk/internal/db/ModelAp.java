/*
 * Holds one model_aps row (building id, type and numeric id), with value equality and hashing over
 * all three, the same columns that form that table's primary key.
 */
package es.zaltaren.sdk.internal.db;

import kotlin.jvm.internal.Intrinsics;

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
    
    int result = (buildingId != null ? buildingId.hashCode() : 0);
    result = 31 * result + ((type != null) ? type.hashCode() : 0);
    // Long.hashCode XORs the high and low 32 bits, so a small non-negative id such as 5 adds
    // exactly 5.
    result = 31 * result + Long.valueOf(id).hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "ModelAp(buildingId=" + buildingId + ", type=" + type + ", id=" + id + ")";
  }
}

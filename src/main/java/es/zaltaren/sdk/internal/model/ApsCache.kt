/*
 * Keeps the local table of building access points in step with downloaded data. Every public
 * method launches a coroutine on Dispatchers.Default and returns at once, so callers get no
 * completion signal. Writes replace a building's rows by deleting them before inserting.
 */
package es.zaltaren.sdk.internal.model

import es.zaltaren.sdk.internal.ZaltarenSdkInternal
import es.zaltaren.sdk.internal.db.ModelAp
import es.zaltaren.sdk.internal.db.ModelApsDao
import es.zaltaren.sdk.internal.debug.DebugScope
import es.zaltaren.sdk.v1.aps.ApsModels.BuildingAps
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

internal class ApsCache private constructor(private val dao: ModelApsDao, context: CoroutineContext) : CoroutineScope by CoroutineScope(context) {
  constructor(dao: ModelApsDao) : this(dao, Dispatchers.Default)

  fun insert(buildingAps: BuildingAps) {
    launch {
      // Deleting first makes insert a replace: old rows for the building are dropped, not merged.
      dao.deleteByBuildingId(buildingAps.buildingId.toString());
      val list = buildingAps.toModelAps()
      // Debug message, built but not passed on
      "Inserting aps for building ${buildingAps.buildingId} - ${list.size}"
      DebugScope.barrier()
      dao.insertAll(list)
      "ModelAps table size: ${dao.getAll().size}"
      DebugScope.barrier()
    }
  }

  fun insertAllFor(list: List<ModelAp>) {
    launch {
      // Each building is cleared once, e.g. rows for buildings 1, 1 and 2 trigger two deletes.
      list.map { it.buildingId }.distinct().forEach {
        dao.deleteByBuildingId(it)
      }
      dao.insertAll(list)
      // Debug message, built but not passed on
      "ModelAps table size: ${dao.getAll().size}"
      DebugScope.barrier()
    }
  }

  fun isEmpty(callback: (Boolean) -> Unit) {
    launch {
      // Reads through ZaltarenSdkInternal's dao, not this.dao; the callback runs inside the
      // coroutine.
      callback(ZaltarenSdkInternal.modelApsDao().getAll().isEmpty())
    }
  }

  companion object {
    /**
     * Flattens the building's lists into rows tagged "ble" then "wifi"; 2 ble and 3 wifi entries
     * give 5 rows.
     */
    private fun BuildingAps.toModelAps(): MutableList<ModelAp> {
      val list = ArrayList<ModelAp>()
      val building = buildingId.toString()
      list.addAll(bleList.map { ModelAp(building, "ble", it.id) })
      list.addAll(wifiList.map { ModelAp(building, "wifi", it.id) })
      return list
    }
  }
}

package es.zaltaren.sdk.location.internal.buildingdetection

import es.zaltaren.sdk.communication.remote.CartographyFetcher
import es.zaltaren.sdk.communication.remote.errors.ErrorFactory
import es.zaltaren.sdk.configuration.network.internal.NetworkConfig
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.internal.ZaltarenSdkInternal
import es.zaltaren.sdk.internal.debug.DebugScope
import es.zaltaren.sdk.internal.db.ModelAp
import es.zaltaren.sdk.internal.model.ApsCache
import es.zaltaren.sdk.model.cartography.internal.BuildingModel
import es.zaltaren.sdk.model.location.internal.BuildingLocationInfo
import es.zaltaren.sdk.utils.Handler
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * Downloads all cartography for the user's organization.
 */
internal class OrganizationBuildingsDownloader private constructor(
    private val client: CartographyFetcher,
    context: CoroutineContext,
) : CoroutineScope by CoroutineScope(context) {

    constructor(client: CartographyFetcher) : this(client, Dispatchers.Default)

    /**
     * Downloads the cartography models for the buildings within an organization.
     */
    fun downloadAll(config: NetworkConfig, handler: Handler<Any?>) {
        // Returns at once. The outcome reaches the handler later, from the scope's context.
        launch {
            try {
                // Fetch all models at once; only a 404 makes it fall back to downloading
                // them building by building.
                val cartographyWasInDb = suspendCoroutine<Boolean> {
                    client.fetchAllModels(config, ModelsDbHandler(ContinuationHandler(it)))
                }
                if (!cartographyWasInDb) {
                    downloadFullModels(config)
                }
                // A stop while the models were fetched ends here, not as a success.
                ensureActive()
                handler.onSuccess(null)
            } catch (e: CancellationException) {
                // Stopped: neither success nor failure is reported.
            } catch (ee: HandlerException) {
                ee.printStackTrace()
                handler.onFailure(ee.error)
            } catch (e: Exception) {
                e.printStackTrace()
                handler.onFailure(ErrorFactory.create(e))
            }
        }
    }

    /**
     * Fetches the organization's active buildings and then downloads their models one by one.
     */
    internal suspend fun downloadFullModels(config: NetworkConfig) {
        DebugScope.barrier()

        val buildings = suspendCoroutine<List<BuildingModel>> {
            client.fetchBuildings(config, ContinuationHandler(it))
        }.filter { it.isActive }.map { it.identifier }

        for (id in buildings) {
            try {
                yield() // cancellable
                val buildingInfo = suspendCoroutine<BuildingLocationInfo?> {
                    client.fetchBuildingInfo(id, config, ContinuationHandler(it))
                }
                yield() // cancellable
                // A building with no location info is skipped without downloading models.
                if (buildingInfo != null) {
                    suspendCoroutine<Unit> {
                        client.downloadModels(buildingInfo, config,ContinuationHandler(it))
                    }
                }
            } catch (e: CancellationException) {
                // yield() on a cancelled job throws this exception. It ends the download, so a
                // stopped download is not reported as a success.
                throw e
            }
        }
        DebugScope.barrier()
    }

    /**
     * Stores the models fetched at once in the App's DB.
     * Completes successfully as false on a 404, so the caller downloads the buildings one by one.
     */
    private class ModelsDbHandler(private val continuation: ContinuationHandler<Boolean>) : Handler<Any?> {
        override fun onFailure(error: Error?) {
            val cache = ApsCache(ZaltarenSdkInternal.modelApsDao())
            if (error?.code != 404) {
                cache.isEmpty {
                    // A failure other than 404, or with a null error, is reported only when
                    // checkModels calls back with true. Otherwise it resumes as true, so no
                    // per-building download follows.
                    if (it) { continuation.onFailure(error) } else { continuation.onSuccess(true) }
                }
            }
            else continuation.onSuccess(false) // Do not propagate the 404 to the caller.
        }

        override fun onSuccess(o: Any?) {
            // A null payload inserts nothing but still resumes as true. A payload that is not a
            // List throws here.
            @Suppress("UNCHECKED_CAST")
            val list = o as List<ModelAp>?
            val cache = ApsCache(ZaltarenSdkInternal.modelApsDao())
            list?.let {
                cache.insertAllFor(it)
            }
            DebugScope.barrier()
            continuation.onSuccess(true)
        }
    }

    companion object {
        private val TAG = OrganizationBuildingsDownloader::class.java.simpleName
    }
}

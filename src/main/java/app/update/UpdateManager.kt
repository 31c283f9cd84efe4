package app.update

import android.app.Activity
import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus as PlayInstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import model.DownloadInfo
import model.InstallStatus
import model.UnsupportedUpdateTypeException
import model.UpdateCanceledException
import model.UpdateInProgressException
import model.UpdateNotAllowedException
import model.UpdateNotAvailableException
import model.UpdateStatus
import model.UpdateType

/**
 * Manager for in-app updates (Play Store)
 *
 * Main function to check/update:
 * - isUpdateTypeAllowed: Checks if the passed update type is available for the specified app.
 * - isUpdateDownloaded: checks if a flexible update has been downloaded to the device.
 * - startFlexibleUpdate: requests a flexible update flow.
 * - startImmediateUpdate: requests an immediate update flow.
 * - completeUpdate: Request to complete an in-app update. should be executed only after the flexible update has been downloaded.
 *
 * Main function to get install status:
 * - observeDownloadInfo: flow of install status information, including download bytes and install status.
 */
class UpdateManager(context: Context) {

    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(context)

    // create a coroutine scope.
    private val job = Job()
    /**
     * Main is used because the update flow is started against an Activity from these coroutines.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    private var updateType: UpdateType? = null

    /**
     * Checks if the passed update type is available for the specified app.
     *
     * @param updateType The update type to check for, either flexible or immediate.
     */
    suspend fun isUpdateTypeAllowed(updateType: UpdateType?): Boolean {
        // Every check asks Play for fresh update info instead of caching it, so the answer
        // reflects the state at call time. The coroutine resumes from whichever listener fires,
        // with the result, the task's error, or UpdateCanceledException.
        return suspendCancellableCoroutine { cont ->
            appUpdateManager.appUpdateInfo
                .addOnSuccessListener { appUpdateInfo ->
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        when (updateType) {
                            UpdateType.FLEXIBLE -> cont.resume(appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE))
                            UpdateType.IMMEDIATE -> cont.resume(appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
                            else -> cont.resumeWithException(UnsupportedUpdateTypeException())
                        }
                    } else {
                        // Any state other than UPDATE_AVAILABLE gives false before the type is
                        // examined. A null or unsupported type therefore throws only when an
                        // update is actually available.
                        cont.resume(false) // No update available or in progress
                    }
                }
                .addOnFailureListener { e -> cont.resumeWithException(e) }
                .addOnCanceledListener { cont.resumeWithException(UpdateCanceledException()) }
        }
    }

    /**
     * Get app update info
     */
    suspend fun getAppUpdateInfo(): UpdateStatus = suspendCancellableCoroutine { cont ->
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { appUpdateInfo ->
                cont.resume(UpdateStatus.fromValue(appUpdateInfo.updateAvailability()))
            }
            .addOnFailureListener { e -> cont.resumeWithException(e) }
            .addOnCanceledListener { cont.resumeWithException(UpdateCanceledException()) }
    }

    /**
     * Returns the version code of the available update.
     */
    suspend fun getAvailableVersionCode(): Int {
        return suspendCancellableCoroutine { cont ->
            appUpdateManager.appUpdateInfo
                .addOnSuccessListener { appUpdateInfo ->
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        cont.resume(appUpdateInfo.availableVersionCode())
                    } else {
                        cont.resumeWithException(UpdateNotAvailableException())
                    }
                }
                .addOnFailureListener { e -> cont.resumeWithException(e) }
                .addOnCanceledListener { cont.resumeWithException(UpdateCanceledException()) }
        }
    }

    /**
     * Returns the number of days the update has been available, or -1 if unknown.
     */
    suspend fun getClientVersionStalenessDays(): Int {
        return suspendCancellableCoroutine { cont ->
            appUpdateManager.appUpdateInfo
                .addOnSuccessListener { appUpdateInfo ->
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        // A null staleness value is reported as -1, so callers must treat -1 as
                        // unknown rather than as a day count.
                        cont.resume(appUpdateInfo.clientVersionStalenessDays() ?: -1)
                    } else {
                        cont.resumeWithException(UpdateNotAvailableException())
                    }
                }
                .addOnFailureListener { e -> cont.resumeWithException(e) }
                .addOnCanceledListener { cont.resumeWithException(UpdateCanceledException()) }
        }
    }

    /**
     * Checks that an immediate update is not stalled when the activity resumes,
     * and resumes it if it is still in progress.
     */
    fun onResume(activity: Activity?) {
        activity ?: return
        // updateType is set only after an immediate flow was started by this instance. Before
        // that, or after only a flexible flow, resuming the activity queries nothing.
        if (updateType == UpdateType.IMMEDIATE) {
            appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
                handleOnResume(activity, appUpdateInfo)
            }
        }
    }

    private fun handleOnResume(activity: Activity, appUpdateInfo: AppUpdateInfo) {
        // Only an update already started by the app counts here. Other availability states leave
        // the activity alone.
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
        ) {
            // If an in-app update is already running, resume the update.
            scope.launch {
                // The launch runs in this manager's scope, not the caller's, so it outlives the
                // onResume call. After dispose() the scope is cancelled and nothing launched here
                // runs.
                try {
                    appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        activity,
                        AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(),
                        REQUEST_CODE_IMMEDIATE_UPDATE
                    )
                } catch (e: Exception) {
                    // failures while resuming the update are ignored
                }
            }
        }
    }

    /**
     * Checks if a flexible update has been downloaded to the device.
     */
    suspend fun isUpdateDownloaded(): Boolean {
        return suspendCancellableCoroutine { cont ->
            appUpdateManager.appUpdateInfo
                .addOnSuccessListener { appUpdateInfo ->
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        // The downloaded state is only checked while an app-triggered update is in
                        // progress. For any other availability the answer is false.
                        cont.resume(appUpdateInfo.installStatus() == PlayInstallStatus.DOWNLOADED)
                    } else {
                        cont.resume(false) // No update available or in progress
                    }
                }
                .addOnFailureListener { e -> cont.resumeWithException(e) }
                .addOnCanceledListener { cont.resumeWithException(UpdateCanceledException()) }
        }
    }

    /**
     * Starts a flexible update flow.
     *
     * @param activity The activity that requests the update.
     */
    suspend fun startFlexibleUpdate(activity: Activity): Boolean {
        return suspendCancellableCoroutine { cont ->
            appUpdateManager.appUpdateInfo
                .addOnSuccessListener { appUpdateInfo ->
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                            try {
                                val granted = appUpdateManager.startUpdateFlowForResult(
                                    appUpdateInfo,
                                    activity,
                                    AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build(),
                                    REQUEST_CODE_FLEXIBLE_UPDATE
                                )
                                // This is recorded only if starting the flow did not throw,
                                // whatever value granted has. A thrown start leaves the previous
                                // update type in place.
                                updateType = UpdateType.FLEXIBLE
                                cont.resume(granted)
                            } catch (e: Exception) {
                                cont.resumeWithException(e)
                            }
                        } else {
                            cont.resumeWithException(UpdateNotAllowedException())
                        }
                    } else {
                        cont.resumeWithException(UpdateNotAvailableException())
                    }
                }
                .addOnFailureListener { e -> cont.resumeWithException(e) }
                .addOnCanceledListener { cont.resumeWithException(UpdateCanceledException()) }
        }
    }

    /**
     * Starts an immediate update flow.
     *
     * @param activity The activity that requests the update.
     */
    suspend fun startImmediateUpdate(activity: Activity): Boolean {
        return suspendCancellableCoroutine { cont ->
            appUpdateManager.appUpdateInfo
                .addOnSuccessListener { appUpdateInfo ->
                    when (appUpdateInfo.updateAvailability()) {
                        UpdateAvailability.UPDATE_AVAILABLE -> {
                            if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                                try {
                                    val granted = appUpdateManager.startUpdateFlowForResult(
                                        appUpdateInfo,
                                        activity,
                                        AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE)
                                            .build(),
                                        REQUEST_CODE_IMMEDIATE_UPDATE
                                    )
                                    // This is what later makes onResume re-check for a stalled
                                    // immediate update.
                                    updateType = UpdateType.IMMEDIATE
                                    cont.resume(granted)
                                } catch (e: Exception) {
                                    cont.resumeWithException(e)
                                }
                            } else {
                                cont.resumeWithException(UpdateNotAllowedException())
                            }
                        }

                        // An update that is already running is reported as an error, not started a
                        // second time.
                        UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                            cont.resumeWithException(UpdateInProgressException())
                        }

                        UpdateAvailability.UPDATE_NOT_AVAILABLE,
                        UpdateAvailability.UNKNOWN -> {
                            cont.resumeWithException(UpdateNotAvailableException())
                        }
                    }
                }
                .addOnFailureListener { e -> cont.resumeWithException(e) }
                .addOnCanceledListener { cont.resumeWithException(UpdateCanceledException()) }
        }
    }

    /**
     * Requests completion of a downloaded flexible update.
     */
    suspend fun completeUpdate(): Boolean {
        // The result is true on success only. Failure and cancellation surface as exceptions,
        // never as false.
        return suspendCancellableCoroutine { cont ->
            appUpdateManager.completeUpdate()
                .addOnSuccessListener { cont.resume(true) }
                .addOnFailureListener { e -> cont.resumeWithException(e) }
                .addOnCanceledListener { cont.resumeWithException(UpdateCanceledException()) }
        }
    }

    /**
     * Flow of install status information, including download bytes and install status.
     */
    fun observeDownloadInfo(): Flow<DownloadInfo> = callbackFlow {
        // The Play callback is not a suspending function, so each state is sent from its own
        // coroutine in the flow's scope.
        val listener = InstallStateUpdatedListener { state ->
            launch {
                send(
                    DownloadInfo(
                        _status = InstallStatus.fromValue(state.installStatus()),
                        bytesDownloaded = state.bytesDownloaded(),
                        totalBytesToDownload = state.totalBytesToDownload(),
                        installErrorCode = state.installErrorCode()
                    )
                )
            }
        }

        // The listener is registered only once a collector starts, so states that occur before
        // collection are not delivered.
        appUpdateManager.registerListener(listener)
        // This keeps the flow open until the collector cancels. Unregistering here stops the Play
        // listener from outliving the flow.
        awaitClose { appUpdateManager.unregisterListener(listener) }
    }

    fun dispose() {
        // Cancelling the job cancels the scope built on it. The extra scope.cancel() has the same
        // effect and is harmless.
        job.cancel() // destroy the scope when it is no longer needed
        scope.cancel()
    }

    companion object {
        /**
         * The two flows use distinct request codes so an activity result can be matched to the
         * flow that produced it.
         */
        private const val REQUEST_CODE_FLEXIBLE_UPDATE = 125
        private const val REQUEST_CODE_IMMEDIATE_UPDATE = 126
    }

}

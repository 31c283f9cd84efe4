/*
 * Robolectric tests that drive UpdateManager against Play's FakeAppUpdateManager instead of a real
 * Play Store. ShadowAppUpdateManagerFactory makes every AppUpdateManagerFactory.create hand out a
 * new fake and remembers the latest one, and ShadowFakeAppUpdateManager records each update flow
 * started on a fake. Each test follows the same order: set the fake's offer, call the manager
 * through await, move the fake through accept, download and install steps, idle the main looper so
 * Task listeners and flow emissions are delivered, then assert. A separate test class runs without
 * the shadows to show Play's own error reaching the caller.
 */
package app.update

import android.app.Activity
import android.content.Context
import android.os.Looper.getMainLooper
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.InstallException
import com.google.android.play.core.install.model.AppUpdateType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import model.InstallStatus
import model.UnsupportedUpdateTypeException
import model.UpdateInProgressException
import model.UpdateNotAllowedException
import model.UpdateNotAvailableException
import model.UpdateStatus
import model.UpdateType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

/**
 * Runs a suspending call on the main thread, lets Play's Task listeners run on the main looper, and
 * returns the call's outcome.
 */
private fun <T> await(block: suspend () -> T): Result<T> {
    // Stays null until block finishes; if block is still suspended after the looper is idled, the
    // `!!` below throws NullPointerException, so every awaited call must complete within one idle.
    var result: Result<T>? = null
    // Unconfined starts block at once on the test thread, and it resumes there when a Task
    // listener fires during idle; runCatching turns a thrown exception into a failed Result that
    // tests can assert on.
    CoroutineScope(Dispatchers.Unconfined).launch { result = runCatching { block() } }
    shadowOf(getMainLooper()).idle()
    return result!!
}

/** Asserts that the outcome is a failure of the given type. */
private inline fun <reified E : Throwable> assertFails(result: Result<*>) {
    // exceptionOrNull is null on success, so a successful call fails this check too, and the
    // message shows the actual outcome.
    assertTrue("expected ${E::class.simpleName}, got $result", result.exceptionOrNull() is E)
}

/**
 * Shadows only take effect on instrumented classes, so Play's appupdate package is listed for both
 * shadows to replace its factory and fake.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [ShadowAppUpdateManagerFactory::class, ShadowFakeAppUpdateManager::class],
    instrumentedPackages = ["com.google.android.play.core.appupdate"]
)
class UpdateManagerTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Declared before playStore, so the factory's latest fake is read only after this manager has
     * been built.
     */
    private val manager = UpdateManager(activity)
    private val playStore = ShadowAppUpdateManagerFactory.fake

    /** Collects observeDownloadInfo's statuses until the returned job is cancelled. */
    private fun collectStatuses(into: MutableList<InstallStatus>): Job =
        CoroutineScope(Dispatchers.Unconfined).launch {
            // With an Unconfined collector each status is appended as soon as it is emitted, in
            // emission order.
            manager.observeDownloadInfo().collect { into += it._status }
        }

    /**
     * Has the Play Store of the manager created last offer an update, starts it, has the user accept it and
     * its download start, and returns the flows started on that Play Store.
     */
    private fun inProgress(start: suspend () -> Boolean): List<Pair<Activity, Int>> {
        // Reads the factory's latest fake rather than playStore, so managers built later in a test
        // use their own fake.
        val fake = ShadowAppUpdateManagerFactory.fake
        fake.setUpdateAvailable(2)
        await(start).getOrThrow()
        fake.userAcceptsUpdate()
        fake.downloadStarts()
        // The list includes the flow started by start itself, before any later restart.
        return Shadow.extract<ShadowFakeAppUpdateManager>(fake).flows
    }

    @Test
    fun getAppUpdateInfoReportsAvailability() {
        // A new fake offers nothing until setUpdateAvailable is called.
        assertEquals(UpdateStatus.UPDATE_NOT_AVAILABLE, await { manager.getAppUpdateInfo() }.getOrThrow())
        playStore.setUpdateAvailable(2)
        assertEquals(UpdateStatus.UPDATE_AVAILABLE, await { manager.getAppUpdateInfo() }.getOrThrow())
    }

    @Test
    fun isUpdateTypeAllowedFollowsTheOffer() {
        assertFalse(await { manager.isUpdateTypeAllowed(UpdateType.FLEXIBLE) }.getOrThrow())
        // An offer limited to FLEXIBLE allows that type only, and a null type fails rather than
        // returning false.
        playStore.setUpdateAvailable(2, AppUpdateType.FLEXIBLE)
        assertTrue(await { manager.isUpdateTypeAllowed(UpdateType.FLEXIBLE) }.getOrThrow())
        assertFalse(await { manager.isUpdateTypeAllowed(UpdateType.IMMEDIATE) }.getOrThrow())
        assertFails<UnsupportedUpdateTypeException>(await { manager.isUpdateTypeAllowed(null) })
    }

    @Test
    fun updateDetailsComeFromTheOffer() {
        // Both details fail while no update is offered.
        assertFails<UpdateNotAvailableException>(await { manager.getAvailableVersionCode() })
        assertFails<UpdateNotAvailableException>(await { manager.getClientVersionStalenessDays() })
        playStore.setUpdateAvailable(7)
        playStore.setClientVersionStalenessDays(3)
        assertEquals(7, await { manager.getAvailableVersionCode() }.getOrThrow())
        assertEquals(3, await { manager.getClientVersionStalenessDays() }.getOrThrow())
        // A missing staleness value is reported as -1.
        playStore.setClientVersionStalenessDays(null)
        assertEquals(-1, await { manager.getClientVersionStalenessDays() }.getOrThrow())
    }

    @Test
    fun startFlexibleUpdateShowsTheConfirmationDialog() {
        // An IMMEDIATE-only offer rejects a flexible start with UpdateNotAllowedException.
        playStore.setUpdateAvailable(2, AppUpdateType.IMMEDIATE)
        assertFails<UpdateNotAllowedException>(await { manager.startFlexibleUpdate(activity) })
        playStore.setUpdateAvailable(2)
        assertTrue(await { manager.startFlexibleUpdate(activity) }.getOrThrow())
        assertTrue(playStore.isConfirmationDialogVisible)
    }

    @Test
    fun observeDownloadInfoFollowsTheDownload() {
        playStore.setUpdateAvailable(2)
        await { manager.startFlexibleUpdate(activity) }.getOrThrow()
        val statuses = mutableListOf<InstallStatus>()
        // Started after the flow begins, so the list holds PENDING from the accept, DOWNLOADING
        // from the download start and DOWNLOADED from the completed download.
        val collector = collectStatuses(statuses)
        playStore.userAcceptsUpdate()
        playStore.downloadStarts()
        assertFalse(await { manager.isUpdateDownloaded() }.getOrThrow())
        playStore.downloadCompletes()
        // Delivers anything still posted to the main looper before the collected list is checked.
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf(InstallStatus.PENDING, InstallStatus.DOWNLOADING, InstallStatus.DOWNLOADED), statuses)
        assertTrue(await { manager.isUpdateDownloaded() }.getOrThrow())
        collector.cancel()
    }

    @Test
    fun completeUpdateInstallsTheDownload() {
        // With no downloaded update the fake's own InstallException reaches the caller unwrapped.
        assertFails<InstallException>(await { manager.completeUpdate() })
        inProgress { manager.startFlexibleUpdate(activity) }
        playStore.downloadCompletes()
        val statuses = mutableListOf<InstallStatus>()
        // Started after the download completed, so only the install steps are collected.
        val collector = collectStatuses(statuses)
        assertTrue(await { manager.completeUpdate() }.getOrThrow())
        playStore.installCompletes()
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf(InstallStatus.INSTALLING, InstallStatus.INSTALLED), statuses)
        collector.cancel()
    }

    @Test
    fun startImmediateUpdateShowsTheFlowOnce() {
        playStore.setUpdateAvailable(2)
        assertTrue(await { manager.startImmediateUpdate(activity) }.getOrThrow())
        assertTrue(playStore.isImmediateFlowVisible)
        playStore.userAcceptsUpdate()
        playStore.downloadStarts()
        // A second immediate start while the first download runs fails with
        // UpdateInProgressException.
        assertFails<UpdateInProgressException>(await { manager.startImmediateUpdate(activity) })
    }

    @Test
    fun onResumeRestartsOnlyAStalledImmediateUpdate() {
        val immediateFlows = inProgress { manager.startImmediateUpdate(activity) }
        manager.onResume(activity)
        shadowOf(getMainLooper()).idle()
        // Two entries with request code 126: the first start and the restart from onResume.
        assertEquals(listOf(activity to 126, activity to 126), immediateFlows)

        val flexible = UpdateManager(activity)
        val flexibleFlows = inProgress { flexible.startFlexibleUpdate(activity) }
        flexible.onResume(activity)
        shadowOf(getMainLooper()).idle()
        // A flexible update is not restarted on resume, so only the first start with request code
        // 125 is recorded.
        assertEquals(listOf(activity to 125), flexibleFlows)

        val disposed = UpdateManager(activity)
        val disposedFlows = inProgress { disposed.startImmediateUpdate(activity) }
        // After dispose, onResume starts no new flow.
        disposed.dispose()
        disposed.onResume(activity)
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf(activity to 126), disposedFlows)
    }
}

/** Without a Play Store, as on plain Robolectric, Play's own error reaches the caller. */
@RunWith(RobolectricTestRunner::class)
class UpdateManagerWithoutPlayStoreTest {

    @Test
    fun getAppUpdateInfoFailsWithPlaysInstallException() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Without the factory shadow the real AppUpdateManager is used, and its failure arrives as
        // InstallException.
        assertFails<InstallException>(await { UpdateManager(activity).getAppUpdateInfo() })
    }
}

/** Test-only shadow: AppUpdateManagerFactory hands UpdateManager a FakeAppUpdateManager as the Play Store. */
@Implements(AppUpdateManagerFactory::class)
class ShadowAppUpdateManagerFactory {
    companion object {
        /** The fake handed out last. */
        lateinit var fake: FakeAppUpdateManager

        @JvmStatic
        @Implementation
        fun create(context: Context): AppUpdateManager = FakeAppUpdateManager(context).also { fake = it }
    }
}

/** Test-only shadow: records each flow started on FakeAppUpdateManager, then has the fake start it. */
@Implements(FakeAppUpdateManager::class)
class ShadowFakeAppUpdateManager {
    /**
     * Robolectric injects the fake instance this shadow belongs to.
     */
    @RealObject
    private lateinit var fake: FakeAppUpdateManager

    /** The activity and request code of each flow started. */
    val flows = mutableListOf<Pair<Activity, Int>>()

    /**
     * Replaces the options overload by forwarding to the fake's overload that takes the update
     * type from options; the flow is recorded only after that call returns, so a call that throws
     * records nothing.
     */
    @Implementation
    fun startUpdateFlowForResult(info: AppUpdateInfo, activity: Activity, options: AppUpdateOptions, requestCode: Int) =
        fake.startUpdateFlowForResult(info, options.appUpdateType(), activity, requestCode)
            .also { flows += activity to requestCode }
}

/*
 * Bridges a Flutter method channel to Google Fit and Samsung Health work on Android.
 * MethodCallDispatcher routes each incoming call by its method name and first stores the call's
 * Result in pendingResult, so that later permission, sign-in and task callbacks can answer it.
 * Connecting Google Fit runs as a chain: location permission, then body sensors permission, then a
 * Google sign-in request whose outcome arrives in onActivityResult. Samsung Health calls go
 * through connectAndRun, which creates and connects a HealthDataStore on demand and queues tasks
 * until the connection is up. A failed or dropped connection clears the store, so the next request
 * builds a new one.
 */
package com.fenrovo.fenrovo

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.crashlytics.android.Crashlytics
import com.fenrovo.fenrovo.a.GoogleFitImportTask
import com.fenrovo.fenrovo.health.HealthSyncTask
import com.fenrovo.android.model.Day
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthPermissionManager
import com.samsung.android.sdk.healthdata.HealthResultHolder
import io.fabric.sdk.android.Fabric
import io.flutter.app.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import org.json.JSONObject
import java.util.HashSet
import java.util.concurrent.Callable

/**
 * Flutter host activity that owns the Samsung Health store, the backfill runners that can be
 * cancelled, and the reply slot that all deferred callbacks share.
 */
class MainActivity : FlutterActivity() {

    /**
     * Result of the most recent channel call. Every call overwrites it, so a callback that answers
     * through it replies to whichever call arrived last, not necessarily to the call that started
     * the work.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Last Google Fit backfill scheduler created, kept so that cancel_backfill can reach it. A new
     * backfill call replaces it without cancelling the previous one.
     */
    private var activeTask: GoogleFitImportTask.FitBackfillScheduler? = null
    /**
     * Samsung Health counterpart of activeTask. It is set only inside BackfillShTask, which means
     * only after the store has connected.
     */
    private var activeShTask: HealthSyncTask.BackfillRunner? = null

    /**
     * Null means no store exists. It is set back to null on connection failure, on disconnection
     * and in disconnectHealthStore, so the next request creates and connects a fresh store.
     */
    private var healthStore: HealthDataStore? = null
    // Samsung Health tasks asked for while the store is still connecting; they run once it connects.
    private var healthStoreConnected = false
    private val tasksAwaitingConnection = ArrayList<Callable<Void?>>()
    /**
     * Error shown by the current resolution dialog; the dialog's Ok handler reads it when the
     * button is pressed.
     */
    private var connectionError: HealthConnectionErrorResult? = null

    /**
     * The Dart side must open a channel with this exact name for its calls to reach the
     * dispatcher.
     */
    private val nativeChannelName = "NATIVE_DEVICE"
    /**
     * These names are compared with call.method in the dispatcher. Any other name is answered with
     * success("not connected!!").
     */
    private val connectGoogleFitMethod = "connectGoogleFit"
    private val connectSamsungHealthMethod = "connectSamsungHealth"
    private val disconnectSamsungHealthMethod = "disconnectSamsungHealth"
    private val backfillMethod = "backfill"
    private val cancelBackfillMethod = "cancel_backfill"
    private val runImportMethod = "run_import"
    private val runImportShMethod = "run_import_sh"
    private val runExportShMethod = "run_export_sh"
    private val backfillShMethod = "backfill_sh"
    private val cancelBackfillShMethod = "cancel_backfill_sh"

    /**
     * Request codes tell the callbacks which request is answering: location and sensors in
     * onRequestPermissionsResult, Google sign-in in onActivityResult.
     */
    private val locationRequestCode = 1
    private val sensorRequestCode = 2
    private val googleSignInRequestCode = 74

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers the app's plugins with this activity before the native channel is opened.
        GeneratedPluginRegistrant.registerWith(this)
        // Starts Crashlytics crash reporting through Fabric.
        Fabric.with(this, Crashlytics())

        // Every call on the channel goes to one dispatcher, which keeps a reference to this
        // activity.
        MethodChannel(flutterView, nativeChannelName)
                .setMethodCallHandler(MethodCallDispatcher(this))
    }

    override fun onDestroy() {
        // Releases the Samsung Health connection. A later Samsung call reconnects through
        // connectAndRun.
        disconnectHealthStore()
        super.onDestroy()
    }

    /**
     * Answers the Result it was built with rather than pendingResult, so a backfill reply reaches
     * the call that started it. The message must be non-null, because it is cast to String; on
     * failure it becomes the error code.
     */
    inner class ConnectResultCallback(val result: MethodChannel.Result) : GoogleFitImportTask.ImportCallback {
        override fun onResult(success: Boolean, messageOrSyncToken: String?) {
            if (success) {
                result.success(messageOrSyncToken as String)
            } else {
                result.error(messageOrSyncToken as String, null, null)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first grant is checked, since each request here asks for a single permission.
        // Empty grantResults, as when the request is cancelled, count as denied.
        var granted = false
        if (grantResults.isNotEmpty()) {
            granted = grantResults[0] == PackageManager.PERMISSION_GRANTED
        }

        if (requestCode == locationRequestCode) {
            // Location granted leads to a request for body sensors unless they are already held.
            // In that case the chain stops here and nothing further is requested.
            if (granted && ContextCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.BODY_SENSORS),
                        sensorRequestCode)
            }
        } else if (requestCode == sensorRequestCode) {
            // Sensors granted and Play services present lead to the Google Fit sign-in, whose
            // outcome comes back through onActivityResult under googleSignInRequestCode.
            if (granted && checkGooglePlayServices()) {
                val fitnessOptions = GoogleFitImportTask.buildFitOptions()
                GoogleSignIn.requestPermissions(
                        this,
                        googleSignInRequestCode,
                        GoogleSignIn.getLastSignedInAccount(this),
                        fitnessOptions)

            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // Any exception raised while answering, including the cast when pendingResult is null, is
        // only logged under the FIT tag.
        try {
            // With RESULT_OK, only the sign-in code is handled. A non-OK result of any request
            // code fails the pending call with "Failed".
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == googleSignInRequestCode) {
                    val signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(intent)
                    if (signInResult.isSuccess) {
                        signInResult.signInAccount
                        (this.pendingResult as MethodChannel.Result).success("connected!!")
                    } else {
                        (this.pendingResult as MethodChannel.Result).error("Error authenticating google sigin in", null, null)
                    }
                }
            } else if (this.pendingResult != null) {
                (this.pendingResult as MethodChannel.Result).error("Failed", null, null)
            }
        } catch (ex: Exception) {
            Log.e("FIT", ex.message ?: "")
        }
    }

    private class MethodCallDispatcher(val activity: MainActivity) : MethodChannel.MethodCallHandler {
        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            // Stored before routing, so permission, sign-in and import callbacks can reply to this
            // call later.
            activity.pendingResult = result
            if (call.method == activity.connectGoogleFitMethod) {
                // Missing permissions start the permission chain. In that case the channel reply
                // comes from onActivityResult after the sign-in, or never if a permission is
                // denied.
                if (!activity.requestLocationAndSensorPermissions()) {
                    activity.requestLocationAndSensorPermissions()
                } else if (activity.checkGooglePlayServices()) {
                    val fitnessOptions = GoogleFitImportTask.buildFitOptions()
                    GoogleSignIn.requestPermissions(
                            activity,
                            activity.getGoogleSignInRequestCode(),
                            GoogleSignIn.getLastSignedInAccount(activity),
                            fitnessOptions)
                }
            } else if (call.method == activity.runImportMethod) {
                // Reads the lowercase "dayinfo" argument, unlike the Samsung tasks, which read
                // "dayInfo". The reply is left to ImportResultCallback.
                val googleFitTask = GoogleFitImportTask(
                        Day(call.argument<String>("day")),
                        call.argument<String>("dayinfo"),
                        ImportResultCallback(), activity)
                googleFitTask.execute()
            } else if (call.method == activity.backfillMethod) {
                // The scheduler answers this call through its own ConnectResultCallback and is
                // kept so that it can be cancelled.
                val google_fit_task = GoogleFitImportTask.FitBackfillScheduler(
                        activity,
                        activity.ConnectResultCallback(result),
                        Day(call.argument<String>("day")))
                activity.activeTask = google_fit_task
            } else if (call.method == activity.cancelBackfillMethod) {
                // With no active scheduler the safe call does nothing, and the call is still
                // answered with an empty string.
                activity.activeTask?.cancel()
                (activity.pendingResult as MethodChannel.Result).success("")
            } else if (call.method == activity.connectSamsungHealthMethod) {
                // Builds the permission keys and connects if no store exists. The reply is sent at
                // once, before the connection or permission outcome is known.
                activity.connectHealthStoreAndPermissions(true)
                (activity.pendingResult as MethodChannel.Result).success("Samsung Health connected")
            } else if (call.method == activity.disconnectSamsungHealthMethod) {
                activity.disconnectHealthStore()
                (activity.pendingResult as MethodChannel.Result).success("Samsung Health disconnected")
            } else if (call.method == activity.runImportShMethod) {
                // Samsung import, export and backfill are deferred until the store connects.
                // Import and export reply through pendingResult; backfill replies through the
                // result it captures.
                activity.connectAndRun(ImportShTask(call))
            } else if (call.method == activity.runExportShMethod) {
                activity.connectAndRun(ExportShTask(call))
            } else if (call.method == activity.backfillShMethod) {
                activity.connectAndRun(BackfillShTask(call, result))
            } else if (call.method == activity.cancelBackfillShMethod) {
                activity.activeShTask?.cancel()
                (activity.pendingResult as MethodChannel.Result).success("")
            } else {
                (activity.pendingResult as MethodChannel.Result).success("not connected!!")
            }
        }

        /**
         * Replies through pendingResult as it stands when the import finishes. A failure while
         * replying, such as casting a null message, is only logged.
         */
        inner class ImportResultCallback : GoogleFitImportTask.ImportCallback {
            override fun onResult(success: Boolean, messageOrSyncToken: String?) {
                try {
                    if (success) {
                        (activity.pendingResult as MethodChannel.Result).success(messageOrSyncToken as String)
                    } else {
                        (activity.pendingResult as MethodChannel.Result).error("failed", null, null)
                    }
                } catch (ex: Exception) {
                    Log.e("FIT", "IT FAILED: " + ex.message)
                }
            }
        }

        /**
         * Runs only once the store is connected, reading day, userId and dayInfo from the call. It
         * hands the task a reset callable that can ask for a reconnect.
         */
        inner class ImportShTask(private val methodCall: MethodCall) : Callable<Void?> {
            override fun call(): Void? {
                val task = HealthSyncTask(
                        Day(methodCall.argument<String>("day")),
                        methodCall.argument<String>("userId"),
                        methodCall.argument<String>("dayInfo"),
                        activity.healthStore,
                        ImportShResetCall(),
                        false,
                        ImportShResultCallback(),
                        activity
                )
                task.execute()
                return null
            }

            inner class ImportShResultCallback : HealthSyncTask.ResultCallback {
                override fun onResult(success: Boolean, messageOrSyncToken: String?) {
                    try {
                        if (success) {
                            (activity.pendingResult as MethodChannel.Result).success(messageOrSyncToken as String)
                        } else {
                            (activity.pendingResult as MethodChannel.Result).error("failed", null, null)
                        }
                    } catch (ex: Exception) {
                        Log.e("SH", "IT FAILED: " + ex.message)
                    }
                }
            }

            /**
             * Asks for a reconnect with false: no permission keys are added, and nothing happens
             * while a store still exists.
             */
            inner class ImportShResetCall : Callable<Void?> {
                override fun call(): Void? {
                    activity.connectHealthStoreAndPermissions(false)
                    return null
                }
            }
        }

        /**
         * The two JSON strings are parsed inside call(), so malformed text makes JSONObject throw
         * from within the store's connection callback rather than from the dispatcher.
         */
        inner class ExportShTask(private val methodCall: MethodCall) : Callable<Void?> {
            override fun call(): Void? {
                val task = HealthSyncTask(
                        Day(methodCall.argument<String>("day")),
                        methodCall.argument<String>("dayInfo"),
                        JSONObject(methodCall.argument<String>("biometricsJson")),
                        JSONObject(methodCall.argument<String>("nutrientsJson")),
                        activity.healthStore,
                        ExportShResetCall(),
                        true,
                        ExportShResultCallback(),
                        activity
                )
                task.execute()
                return null
            }

            inner class ExportShResultCallback : HealthSyncTask.ResultCallback {
                override fun onResult(success: Boolean, messageOrSyncToken: String?) {
                    try {
                        if (success) {
                            (activity.pendingResult as MethodChannel.Result).success(messageOrSyncToken as String)
                        } else {
                            (activity.pendingResult as MethodChannel.Result).error("failed", null, null)
                        }
                    } catch (ex: Exception) {
                        Log.e("SH", "IT FAILED: " + ex.message)
                    }
                }
            }

            inner class ExportShResetCall : Callable<Void?> {
                override fun call(): Void? {
                    activity.connectHealthStoreAndPermissions(false)
                    return null
                }
            }
        }

        /**
         * Keeps its own Result, so its reply does not depend on pendingResult.
         */
        inner class BackfillShTask(
                private val methodCall: MethodCall,
                private val result: MethodChannel.Result
        ) : Callable<Void?> {
            override fun call(): Void? {
                val backfillTask = HealthSyncTask.BackfillRunner(
                        methodCall.argument("userId"),
                        activity,
                        activity.healthStore,
                        BackfillShResetCall(),
                        BackfillShResultCallback(),
                        Day(methodCall.argument<String>("day"))
                )
                // Stored for cancel_backfill_sh, replacing any earlier runner.
                activity.activeShTask = backfillTask
                return null
            }

            /**
             * The message is required in both cases: it is the reply on success and the error code
             * on failure.
             */
            inner class BackfillShResultCallback : HealthSyncTask.ResultCallback {
                override fun onResult(success: Boolean, messageOrSyncToken: String?) {
                    if (success) {
                        result.success(messageOrSyncToken as String)
                    } else {
                        result.error(messageOrSyncToken as String, null, null)
                    }
                }
            }

            inner class BackfillShResetCall : Callable<Void?> {
                override fun call(): Void? {
                    activity.connectHealthStoreAndPermissions(false)
                    return null
                }
            }
        }
    }

    /**
     * Filled by connectHealthStoreAndPermissions(true) and never cleared. It is read by
     * requestHealthPermissions when permissions are requested.
     */
    private val permissionKeys = HashSet<HealthPermissionManager.PermissionKey>()

    // Connects to Samsung Health first when needed, then runs the task.
    private fun connectAndRun(connectedTask: Callable<Void?>) {
        // A new store runs the task from onConnected, after its permission call, which with false
        // only logs. A store still connecting runs it once connected; a connected one at once.
        if (null == healthStore) {
            // A new store starts out unconnected, so tasks that arrive before onConnected are
            // queued.
            healthStoreConnected = false
            healthStore = HealthDataStore(
                    this,
                    object : HealthDataStore.ConnectionListener {
                        override fun onConnected() {
                            requestHealthPermissions(false)
                            // The task that created the store runs first;
                            // runTasksAwaitingConnection then marks the store connected and runs
                            // the queued tasks.
                            connectedTask.call()
                            runTasksAwaitingConnection()
                        }
                        override fun onConnectionFailed(error: HealthConnectionErrorResult) {
                            onServiceUnavailable(error)
                        }
                        override fun onDisconnected() {
                            onHealthServiceDisconnected()
                        }
                    })

            // The connection outcome arrives later through the listener above.
            healthStore!!.connectService()
        } else if (!healthStoreConnected) {
            // Queued tasks are run by runTasksAwaitingConnection from whichever listener sees the
            // connection.
            tasksAwaitingConnection.add(connectedTask)
        } else {
            connectedTask.call()
        }
    }

    /**
     * Copying the queue before clearing it lets a task add to the queue during the loop without
     * disturbing the iteration. Such additions wait for the next drain.
     */
    private fun runTasksAwaitingConnection() {
        healthStoreConnected = true
        val tasks = ArrayList(tasksAwaitingConnection)
        tasksAwaitingConnection.clear()
        for (task in tasks) task.call()
    }

    /**
     * Queued tasks stay queued after a failure and run when a later store connects. The connected
     * flag stays false.
     */
    private fun onServiceUnavailable(error: HealthConnectionErrorResult) {
        Log.d("SH", "Health data service is not available.")
        healthStore = null
        showResolutionDialog(error)
    }

    /**
     * With true, adds READ keys for every type in ALL_TYPES and WRITE keys for the measurement and
     * intake types. It creates a store only when none exists, so an existing store gets no new
     * permission request.
     */
    private fun connectHealthStoreAndPermissions(requestPermissions: Boolean) {
        if (requestPermissions) {
            for (type in HealthSyncTask.ALL_TYPES) {
                permissionKeys.add(HealthPermissionManager.PermissionKey(
                        type.toString(),
                        HealthPermissionManager.PermissionType.READ))
            }
            for (type in HealthSyncTask.MEASUREMENT_TYPES) {
                permissionKeys.add(HealthPermissionManager.PermissionKey(
                        type.toString(),
                        HealthPermissionManager.PermissionType.WRITE))
            }
            for (type in HealthSyncTask.INTAKE_TYPES) {
                permissionKeys.add(HealthPermissionManager.PermissionKey(
                        type.toString(),
                        HealthPermissionManager.PermissionType.WRITE))
            }
        }

        if (healthStore == null) {
            healthStoreConnected = false
            // Uses the shared connectionListener, which requests permissions on connect and has no
            // task of its own.
            healthStore = HealthDataStore(this, connectionListener)
            healthStore!!.connectService()
        }
    }

    private fun disconnectHealthStore() {
        if (null != healthStore) {
            // The connected flag is reset when the next store is created, not here.
            healthStore!!.disconnectService()
            healthStore = null
        }
    }

    /**
     * Returns true only before API 23, where runtime permissions are not requested, or when both
     * permissions are held. Otherwise it starts a request, returns false, and the answer comes
     * back through onRequestPermissionsResult.
     */
    fun requestLocationAndSensorPermissions(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }

        val permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    locationRequestCode)
            return false
        }

        val sensorCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS)
        if (sensorCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.BODY_SENSORS),
                    sensorRequestCode)
            return false
        }

        return true
    }

    fun getGoogleSignInRequestCode(): Int {
        return googleSignInRequestCode
    }

    private fun showResolutionDialog(result: HealthConnectionErrorResult) {
        val alert = AlertDialog.Builder(this)

        connectionError = result
        var msg = "Connection with Samsung Health is not available"
        // Only resolvable errors get a specific message. For example, PLATFORM_NOT_INSTALLED with
        // a resolution shows "Please install Samsung Health", while an unresolvable error keeps
        // the generic text.
        if (connectionError!!.hasResolution()) {
            msg = when (result.errorCode) {
                HealthConnectionErrorResult.PLATFORM_NOT_INSTALLED -> "Please install Samsung Health"
                HealthConnectionErrorResult.OLD_VERSION_PLATFORM -> "Please upgrade Samsung Health"
                HealthConnectionErrorResult.PLATFORM_DISABLED -> "Please enable Samsung Health"
                HealthConnectionErrorResult.USER_AGREEMENT_NEEDED -> "Please agree with Samsung Health policy"
                else -> "Please make Samsung Health available"
            }
        }
        alert.setMessage(msg)
        // Ok starts the SDK's resolution for this activity only when one exists.
        alert.setPositiveButton("Ok") { dialog, id ->
            if (connectionError!!.hasResolution())
                connectionError!!.resolve(this@MainActivity)
        }
        // Cancel is offered only for resolvable errors, so an unresolvable error shows a dialog
        // with just Ok.
        if (result.hasResolution())
            alert.setNegativeButton("Cancel", null)
        alert.show()
    }

    /**
     * Listener for stores created by connectHealthStoreAndPermissions. Unlike the listener in
     * connectAndRun, it requests permissions with true and runs only queued tasks.
     */
    private val connectionListener: HealthDataStore.ConnectionListener = object : HealthDataStore.ConnectionListener {
        override fun onConnected() {
            requestHealthPermissions(true)
            runTasksAwaitingConnection()
        }

        override fun onConnectionFailed(error: HealthConnectionErrorResult) {
            onServiceUnavailable(error)
        }

        override fun onDisconnected() {
            onHealthServiceDisconnected()
        }
    }

    private fun onHealthServiceDisconnected() {
        Log.d("SH", "Health data service is disconnected.")
        // Dropping the store makes the next Samsung request build and connect a new one.
        healthStore = null
    }

    private fun requestHealthPermissions(initialConnect: Boolean) {
        Log.d("SH", "Health data service is connected.")

        // Only a true argument touches the permission manager; false just logs the connection.
        if (initialConnect) {
            val pmsManager = HealthPermissionManager(healthStore)
            try {
                val permissionResult = if (pmsManager.isPermissionAcquired(permissionKeys)
                                .containsValue(false)) {
                    pmsManager.requestPermissions(
                            permissionKeys, this)
                } else {
                    pmsManager.requestPermissions(
                            permissionKeys, this)
                }
                // Whichever branch is taken, the keys are requested and the outcome goes to
                // PermissionResultListener.
                permissionResult.setResultListener(permissionResultListener)
            } catch (e: Exception) {
                // Permission failures are only logged and are not reported over the channel.
                Log.e("SH", e.javaClass.name + " - " + e.message)
                Log.e("SH", "Permission setting fails.")
            }
        }
    }

    private val permissionResultListener = PermissionResultListener

    /**
     * Logs that the permission outcome arrived; the outcome itself is not forwarded to Flutter.
     */
    private object PermissionResultListener : HealthResultHolder.ResultListener<HealthPermissionManager.PermissionResult?> {
        override fun onResult(result: HealthPermissionManager.PermissionResult?) {
            Log.d("SH", "Permission callback is received.")
        }
    }

    // Checks that Google Play services are available on the device.
    private fun checkGooglePlayServices(): Boolean {
        val status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)
        // Any status other than SUCCESS is logged as an error, and the Google Fit sign-in is
        // skipped.
        if (status != ConnectionResult.SUCCESS) {
            Log.e("FIT", GooglePlayServicesUtil.getErrorString(status))
            return false
        }

        // The status text is logged on success as well.
        Log.i("FIT", GooglePlayServicesUtil.getErrorString(status))
        return true
    }
}

/*
 * Runs a worker thread that, every 15 seconds or so, syncs data and then queries the server
 * database for the logged-in user's ready courses, guest calls and slip status changes, and posts
 * a system notification for each one. onCreate sets up the fields, registers with EventBus and
 * then starts the thread. Each cycle runs SyncManager, then four checks in a fixed order, each
 * retried once if it fails, and ends by posting a sticky UpdateEvent. User and terminal ids are
 * read from the "SETTINGS" preferences on every cycle. mSlipUpdateTimes is shared by the
 * ready-course check and the slip-update check, so a slip that has not changed does not notify
 * twice. stopThread ends the loop and is reached from both onDestroy and onTaskRemoved.
 */
package com.lorletor.waiter.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.R;
import com.lorletor.waiter.WaiterApp;
import com.lorletor.waiter.constants.DownloadStatus;
import com.lorletor.waiter.crypto.CryptoUtils;
import com.lorletor.waiter.crypto.PaymentsAndServicesInfo;
import com.lorletor.waiter.db_models.InfoSettings;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.sync.SyncCallback;
import com.lorletor.waiter.sync.SyncManager;
import com.lorletor.waiter.ui.activity.SplashScreenActivity;
import com.lorletor.waiter.ui_models.UISlip;
import com.lorletor.waiter.ui_models.UIUser;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SyncService extends Service {

    /**
     * Longest time in milliseconds that the worker waits on mSyncObject between cycles, which is
     * 15 s.
     */
    private static final long SLEEP_INTERVAL = 15000;
    /**
     * Minimum gap between writes of this terminal's LastActivity. With 15 s cycles, the write runs
     * about every fourth cycle, because cycles at +15, +30 and +45 s are still under 60000 ms.
     */
    private static final long TERMINAL_STATUS_UPDATE_INTERVAL = 60 * 1000;
    /**
     * Minimum gap between counts of other active mobile terminals. That is 120 s, so with 15 s
     * cycles the count runs about every eighth cycle.
     */
    private static final long TERMINAL_STATUS_CHECK_INTERVAL = 2 * 60 * 1000;
    private static final String LOG_TAG = "SyncService";
    /**
     * Monitor used only for the timed wait at the top of each cycle.
     */
    private final Object mSyncObject = new Object();

    private UpdateEvent mUpdateEvent;
    private Thread mSyncThread;
    private final IBinder mBinder = new MyBinder();
    /**
     * Loop condition for the worker. It is set true in onCreate and false by stopThread or by the
     * worker itself when interrupted; volatile so the change made on the main thread is seen by
     * the worker.
     */
    private volatile boolean mIsRunning = false;
    /**
     * Set when the wait or the pause sleep is interrupted. The worker checks it right after each
     * of them, so it leaves the loop before starting another sync.
     */
    private volatile boolean mIsInterrupted = false;
    private SyncManager mSyncManager;
    /**
     * Maps a slip id to the epoch value of its UpdatedAt column, as read by the queries.
     * getAllPreparedCoursesAndWaiterCalls and shouldShowNotification both write it, and
     * shouldShowNotification compares against it. It is a ConcurrentHashMap, although in the shown
     * code only the worker thread touches it.
     */
    private Map<String,Long> mSlipUpdateTimes;
    private SharedPreferences mSettings;
    /**
     * Localized table-number label, read once in onCreate and used as a prefix in notification
     * text.
     */
    private String notificationMessage;
    private String courseReadyTitle;
    private long mLastTerminalStatusUpdateTime;
    private long mLastTerminalStatusCheckTime;
    /**
     * Written by onEvent on the main thread and read by the worker. When true, each cycle sleeps
     * an extra 3 s before syncing, but the sync and the checks still run.
     */
    private volatile boolean mShouldPause = false;
    private int mUnreadNotificationsCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        LogManager.print(LOG_TAG, "Sync service created");
        mIsRunning = true;
        // One UpdateEvent instance is reused and posted again as a sticky event at the end of
        // every cycle.
        mUpdateEvent = new UpdateEvent();

        mSyncManager = new SyncManager((WaiterApp) getApplication());
        mSettings = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        mSlipUpdateTimes = new ConcurrentHashMap<>();
        notificationMessage = getApplicationContext().getString(R.string.table_number);
        courseReadyTitle = getString(R.string.course_ready);

        // Registration comes after the fields are set and before the thread starts. A pending
        // sticky SyncStartStopEvent can therefore set mShouldPause before the first cycle runs.
        registerToEventBus();

        mSyncThread = new Thread(() -> {
            while (mIsRunning) {
                // wait must be called while holding mSyncObject's monitor. It returns after
                // SLEEP_INTERVAL, when notified, or throws if the thread is interrupted, for
                // example by stopThread.
                synchronized (mSyncObject) {
                    try {
                        //Wait for some time
                        mSyncObject.wait(SLEEP_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        mIsInterrupted = true;
                    }
                }
                // On interrupt the worker clears mIsRunning and unregisters itself, so no new sync
                // starts after stopThread.
                if (mIsInterrupted) {
                    mIsRunning = false;
                    unregisterFromEventBus();
                    break;
                }
                if (mShouldPause) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        mIsInterrupted = true;
                    }
                }
                if (mIsInterrupted) {
                    mIsRunning = false;
                    unregisterFromEventBus();
                    break;
                }
                //Sync from here
                Log.e(LOG_TAG, "sync started");
                // The callback methods only log what they receive.
                mSyncManager.executeResult(new SyncCallback() {
                    @Override
                    public void syncStart(boolean isFirst) {
                        LogManager.print(LOG_TAG, "First data load start");
                    }

                    @Override
                    public void syncError(int error) {
                        LogManager.print(LOG_TAG, "error ==>" + error);
                    }

                    @Override
                    public void syncFinish(QueryResult queryResult) {
                        LogManager.print(LOG_TAG, "sync finished");
                    }

                    @Override
                    public void syncInterrupt() {

                    }
                });

                //Check prepared courses and waiter calls
                WaiterApp app = (WaiterApp) getApplication();
                if (mSettings == null) {
                    mSettings = getSharedPreferences("SETTINGS", MODE_PRIVATE);
                }
                // The ids are read on every cycle, so a change in preferences is picked up on the
                // next pass. A missing key gives null, and each check then returns SUCCESS without
                // touching the database.
                String userId = mSettings.getString("USER_ID", null);
                String terminalId = mSettings.getString("TERMINAL_ID", null);

                int allPreparedCoursesAndWaiterCalls = 0;
                if (app != null) {
                    // One retry: if the first call does not return DownloadStatus.SUCCESS, the
                    // call is repeated once and only the second result is logged.
                    allPreparedCoursesAndWaiterCalls = getAllPreparedCoursesAndWaiterCalls(app.getModelConnection(), userId);
                    if (allPreparedCoursesAndWaiterCalls != DownloadStatus.SUCCESS) {
                        allPreparedCoursesAndWaiterCalls = getAllPreparedCoursesAndWaiterCalls(app.getModelConnection(), userId);
                    }
                    LogManager.print(LOG_TAG, "checkCoursesStatus = " + (allPreparedCoursesAndWaiterCalls == DownloadStatus.SUCCESS ? "SUCCESS" : "FAILURE"));
                }

                //check updated slip
                int getAllSlipUpdates = 0;
                if (app != null) {
                    // Runs after the ready-course check. That check records slip update times
                    // first, so a slip it has just notified about is skipped here unless its
                    // UpdatedAt is newer.
                    getAllSlipUpdates = getAllSlipUpdates(app.getModelConnection(), userId);
                    if (getAllSlipUpdates != DownloadStatus.SUCCESS) {
                        getAllSlipUpdates = getAllSlipUpdates(app.getModelConnection(), userId);
                    }
                    LogManager.print(LOG_TAG, "checkCoursesStatus = " + (getAllSlipUpdates == DownloadStatus.SUCCESS ? "SUCCESS" : "FAILURE"));
                }

                //Update status of current terminal
                int terminalUpdateStatus = 0;
                if (app != null) {
                    // Returns SUCCESS without a query while the 60 s throttle is active, so the
                    // retry and the log only reflect real work on the cycles where the write is
                    // due.
                    terminalUpdateStatus = updateTerminalActivityStatus(app.getModelConnection(), terminalId);
                    if (terminalUpdateStatus != DownloadStatus.SUCCESS) {
                        terminalUpdateStatus = updateTerminalActivityStatus(app.getModelConnection(), terminalId);
                    }
                    LogManager.print(LOG_TAG, "terminalUpdateStatus = " + (terminalUpdateStatus == DownloadStatus.SUCCESS ? "SUCCESS" : "FAILURE"));
                }

                //Check count of active terminals
                int terminalStatusCheck = 0;
                if (app != null) {
                    // Also throttled, to 120 s. Any over-limit or inactive-service result is
                    // reported through a sticky TerminalStatusCheck event rather than through this
                    // return value.
                    terminalStatusCheck = checkActiveTerminalsCount(app.getModelConnection(), terminalId);
                    if (terminalStatusCheck != DownloadStatus.SUCCESS) {
                        terminalStatusCheck = checkActiveTerminalsCount(app.getModelConnection(), terminalId);
                    }
                    LogManager.print(LOG_TAG, "terminalStatusCheck = " + (terminalStatusCheck == DownloadStatus.SUCCESS ? "SUCCESS" : "FAILURE"));
                }

                //Raise update event from here
                EventBus.getDefault().postSticky(mUpdateEvent);
            }
        });
        mSyncThread.start();
    }

    /**
     * The isRegistered guard makes this safe to call twice, which happens when both stopThread and
     * the worker's interrupt path unregister.
     */
    private void unregisterFromEventBus(){
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

    private void registerToEventBus(){
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a MyBinder, so clients that bind can reach this service instance directly
        // through getService.
        return mBinder;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(LOG_TAG, "onDestroy");
        // stopThread also runs from onTaskRemoved, and this second call finds mSyncThread null
        // after releasing the app's resources.
        stopThread();
        LogManager.print(LOG_TAG, "service finished");
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e(LOG_TAG, "onTaskRemoved");
        stopThread();
        // stopSelf leads to onDestroy, which calls stopThread again.
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(LOG_TAG, "onStartCommand");
        // Keeps the base Service return value, so the start mode is whatever
        // Service.onStartCommand gives by default.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Shutdown order: unregister from EventBus, release the application's resources, clear
     * mIsRunning, wait up to 10 ms for the worker, then interrupt it. The interrupt wakes a
     * pending wait, and the worker then exits through the mIsInterrupted path. If it is mid-cycle,
     * the cleared mIsRunning ends the loop when the cycle finishes.
     */
    private void stopThread() {
        unregisterFromEventBus();
        if (getApplication() != null) {
            WaiterApp waiterApp = (WaiterApp) getApplication();
            if (waiterApp != null) {
                waiterApp.releaseResources();
            }
        }
        if (mSyncThread == null)
            return;
        try {
            mIsRunning = false;
            // join only throws InterruptedException if the calling thread itself is interrupted,
            // which the catch below absorbs.
            mSyncThread.join(10L);
            mSyncThread.interrupt();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Clearing the reference makes a later call to stopThread return early at the null check.
        mSyncThread = null;
    }

    /**
     * @param courseName  course name
     * @param tableNumber table number
     */
    private void createCourseReadyNotification(String courseName, String tableNumber, String billNumber) {
        // With a table number "5", the text is the course-ready title, then ", ", the table label
        // and " 5". Without one, it ends with "," followed by the bill-number label and the bill
        // number, with no space after the comma.
        String text = courseReadyTitle;
        if (!TextUtils.isEmpty(tableNumber)) {
            text += ", " + notificationMessage + " " + tableNumber;
        } else {
            text += "," + getString(R.string.bill_number) + " " + billNumber;
        }
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.ic_notication)
                .setContentTitle(courseName)
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE);
        Intent intent = new Intent(getApplicationContext(), SplashScreenActivity.class);
        intent.putExtra("is_from_notification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A random id per call, so each ready course shows as its own notification. The same id is
        // used as the PendingIntent request code, so each notification's intent stays distinct.
        int id = UUID.randomUUID().hashCode();
        PendingIntent pendingIntent;
        // From API 23 the PendingIntent is immutable; below that, FLAG_ONE_SHOT is used instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_IMMUTABLE);
        }
        else{
            pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_ONE_SHOT);
        }
        notificationBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android O a notification needs a channel, so the default channel is created the
        // first time it is missing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
            if (notificationChannel == null) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.app_name), importance);
                notificationManager.createNotificationChannel(channel);
            }
        }
        if (notificationManager != null) {
            notificationManager.notify(id, notificationBuilder.build());
        }
    }

    /**
     * Builds a guest-call notification. The title is the bill label and number, replaced by the
     * table label and number when a table exists. The text is the guest's call text, or a stock
     * guest-call string when that is empty.
     */
    private void createWaiterCallNotification(String tableNumber, String callText, String billNumber) {
        String title = getString(R.string.bill_number) + " " + billNumber;
        if (!TextUtils.isEmpty(tableNumber)) {
            title = notificationMessage + " " + tableNumber;
        }

        String text = getString(R.string.guest_call_waiter);
        if (!TextUtils.isEmpty(callText)) {
            text = callText;
        }

        // The id is derived from the content, so a repeat of the same call replaces its earlier
        // notification instead of stacking. Null parts are joined as the text "null"; for example,
        // bill "12", table "5" and no text give the key "125null".
        int notificationId = (billNumber + tableNumber + callText).hashCode();
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notication)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .build();
        // The vibrate and sound defaults are OR'ed into the built Notification, adding to whatever
        // the builder set.
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_SOUND;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel object is built on every call but is registered only if no channel with
            // this id exists yet.
            NotificationChannel oChannel = new NotificationChannel(channelId,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            if (notificationManager != null && notificationManager.getNotificationChannel(channelId) == null) {
                notificationManager.createNotificationChannel(oChannel);
            }
        }
        if (notificationManager != null) {
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Tells a waiter that a runner has taken a slip. The text is the runner's name from getUser
     * (empty if unknown), then the taken string, then ",  " and the table number, or the bill
     * label and number when there is no table.
     */
    private void createSlipTakenByRunnerNotification(UISlip slip) {
        String title = slip.courseName;
        String takenString = getString(R.string.taken);
        String runner = getUser(slip.runnerId);
        String text = runner + " " + takenString;
        if (!TextUtils.isEmpty(slip.table)) {
            text += ",  " + slip.table;
        } else {
            text += "," + getString(R.string.bill_number) + " " + slip.billNumber;
        }
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.ic_notication)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE);
        Intent intent = new Intent(getApplicationContext(), SplashScreenActivity.class);
        intent.putExtra("is_from_notification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A random id, as in createCourseReadyNotification, so every taken slip gets its own
        // notification and PendingIntent.
        int id = UUID.randomUUID().hashCode();
        PendingIntent pendingIntent;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_IMMUTABLE);
        }
        else{
            pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_ONE_SHOT);
        }
        notificationBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
            if (notificationChannel == null) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.app_name), importance);
                notificationManager.createNotificationChannel(channel);
            }
        }
        if (notificationManager != null) {
            notificationManager.notify(id, notificationBuilder.build());
        }
    }

    /**
     * Tells a runner that a waiter has accepted a slip. It uses the same layout and intent as
     * createSlipTakenByRunnerNotification, but the text starts with the accepted string and has no
     * name.
     */
    private void createSlipAcceptedByWaiterNotification(UISlip slip) {
        String title = slip.courseName;
        String acceptedString = getString(R.string.accepted);
        String text = acceptedString;
        if (!TextUtils.isEmpty(slip.table)) {
            text += ",  " + slip.table;
        } else {
            text += "," + getString(R.string.bill_number) + " " + slip.billNumber;
        }
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.ic_notication)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE);
        Intent intent = new Intent(getApplicationContext(), SplashScreenActivity.class);
        intent.putExtra("is_from_notification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A random id per notification, which is also the PendingIntent request code.
        int id = UUID.randomUUID().hashCode();
        PendingIntent pendingIntent;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_IMMUTABLE);
        }
        else{
            pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_ONE_SHOT);
        }
        notificationBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
            if (notificationChannel == null) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.app_name), importance);
                notificationManager.createNotificationChannel(channel);
            }
        }
        if (notificationManager != null) {
            notificationManager.notify(id, notificationBuilder.build());
        }
    }

    /**
     * Returns SUCCESS when there is no user id. It returns CONNECTION_ERROR when there is no
     * connection or statement, and SQL_QUERY_ERROR at the first failing query or update. It
     * handles prepared slips first and guest calls second, both through the same Statement.
     */
    private int getAllPreparedCoursesAndWaiterCalls(Connection connection, String userId) {
        
    /*Notify about prepared courses of the waiter's bills and about guest calls,
    then mark them as shown.
    */
        if (TextUtils.isEmpty(userId)) {
            return DownloadStatus.SUCCESS;
        } else if (connection == null) {
            return DownloadStatus.CONNECTION_ERROR;
        }
        Statement statement = HelperFunctions.getStatement(connection);
        if (statement == null)
            return DownloadStatus.CONNECTION_ERROR;
        ArrayList<String> preparedSlipDataId = new ArrayList<>();
        ArrayList<String> list_table = new ArrayList<>();
        ArrayList<String> list_runner = new ArrayList<>();
        ArrayList<String> list_billNumber = new ArrayList<>();
        // Picks done, active, not-yet-shown and not-resigned slips on the user's active bills of
        // BillType 0 for the current work date. The LEFT JOIN on Table lets bills without a table
        // through, with a null number.
        String sql = "SELECT pb.\"Id\", tb.\"Number\", c.\"Title\", b.\"Number\", extract(epoch from pb.\"UpdatedAt\") FROM " +
                "\"SlipData\" AS pb " +
                "JOIN \"BillCourse\" AS bc ON pb.\"BillCourseId\" = bc.\"Id\" " +
                "JOIN \"Bill\" AS b ON b.\"Id\" = bc.\"BillId\" " +
                "LEFT JOIN \"Table\" AS tb ON tb.\"Id\" = b.\"TableId\" " +
                "JOIN \"Course\" AS c ON c.\"Id\" = bc.\"CourseId\" " +
                "WHERE b.\"BillType\" = " + 0 +
                " AND b.\"IsActive\" = true " +
                "AND b.\"WorkDate\" = \"getWorkDate\"() " +
                "AND b.\"WaiterId\" = " + (DatabaseUtils.sqlEscapeString(userId)) + " " +
                "AND pb.\"IsActive\" = true " +
                "AND pb.\"IsShow\" = false " +
                "AND pb.\"IsDone\" = true " +
                "AND pb.\"IsResign\" = false";
        LogManager.print("sql", sql);
        try {
            ResultSet rs = statement.executeQuery(sql);
            while (rs.next()) {
                // The four lists are filled in step, so index i in each one describes the same
                // slip. list_runner holds the course title from column 3.
                String id = rs.getString(1);
                String table = rs.getString(2);
                String course = rs.getString(3);
                String billNumber = "";
                // A null table or title becomes an empty string. An empty table makes
                // createCourseReadyNotification fall back to the bill number.
                if (table == null) table = "";
                else table = rs.getString(2);
                if (course == null) course = "";
                else course = rs.getString(3);
                if (rs.getString(4) != null)
                    billNumber = rs.getString(4);
                long updateTime = rs.getLong(5);
                list_table.add(table);
                list_runner.add(course);
                list_billNumber.add(billNumber);
                preparedSlipDataId.add(id);
                // Caps the map: once it holds more than 5000 ids it is emptied. Slips seen before
                // that then count as new in shouldShowNotification.
                if (mSlipUpdateTimes.size() > 5000) {
                    mSlipUpdateTimes.clear();
                }
                // Records the slip's update time, so the slip-update check in this cycle only
                // notifies again if UpdatedAt has moved past this value.
                mSlipUpdateTimes.put(id, updateTime);
            }
            rs.close();
        } catch (SQLException e) {
            HelperFunctions.releaseStatement(statement);
            e.printStackTrace();
            return DownloadStatus.SQL_QUERY_ERROR;
        }
        // Notifications are posted only after the whole result set has been read and closed.
        for (int i = 0; i < preparedSlipDataId.size(); i++) {
            createCourseReadyNotification(list_runner.get(i), list_table.get(i), list_billNumber.get(i));
        }
        EventBus.getDefault().postSticky(new NotificationStatusEvent());
        // set unread data into repository
        WaiterApp myApp = (WaiterApp) getApplication();
        myApp.getNotificationUtils().setUnreadSlips(preparedSlipDataId);
        //mark slips as shown
        if (preparedSlipDataId.size() > 0) {
            // Marking the slips as shown stops the next cycle from selecting them again. If this
            // update fails, the rows stay unshown, so the caller's retry selects and notifies them
            // again.
            String query = "UPDATE \"SlipData\" SET \"IsShow\" = true WHERE \"Id\" IN " + generateSql(preparedSlipDataId);
            try {
                statement.executeUpdate(query);
            } catch (SQLException e) {
                e.printStackTrace();
                return DownloadStatus.SQL_QUERY_ERROR;
            }
        }

        ArrayList<String> callIds = new ArrayList<>();
        ArrayList<String> call_table = new ArrayList<>();
        ArrayList<String> call_callTexts = new ArrayList<>();
        ArrayList<String> call_billNumbers = new ArrayList<>();
        // Picks the user's guest calls on the current work date that are still flagged active for
        // mobile. Table is joined under the alias bc, and a bill without a table gives a null
        // table number.
        String getCalls = "select t.\"Id\", bc.\"Number\", t.\"Description\", b.\"Number\" from \"Bill\" as b left join \"Table\" as bc on bc.\"Id\" = b.\"TableId\" join \"BillCall\" as t on t.\"BillId\" = b.\"Id\" where b.\"WaiterId\" = " + DatabaseUtils.sqlEscapeString(userId) + " and b.\"WorkDate\" = \"getWorkDate\"() and t.\"IsActiveMobile\" = true";
        try {
            ResultSet rs = statement.executeQuery(getCalls);
            while (rs.next()) {
                String id = rs.getString(1);
                String table = rs.getString(2);
                String callText = rs.getString(3);
                String billNumber = rs.getString(4);
                callIds.add(id);
                call_table.add(table);
                call_callTexts.add(callText);
                call_billNumbers.add(billNumber);
            }
            rs.close();
        } catch (SQLException e) {
            HelperFunctions.releaseStatement(statement);
            e.printStackTrace();
            return DownloadStatus.SQL_QUERY_ERROR;
        }
        for (int i = 0; i < callIds.size(); i++) {
            createWaiterCallNotification(call_table.get(i), call_callTexts.get(i), call_billNumbers.get(i));
        }
        if (callIds.size() > 0) {
            // Clearing IsActiveMobile stops the same calls from being notified on the next cycle.
            String query = "UPDATE \"BillCall\" SET \"IsActiveMobile\" = false WHERE \"Id\" IN " + generateSql(callIds);
            try {
                statement.executeUpdate(query);
            } catch (SQLException e) {
                HelperFunctions.releaseStatement(statement);
                e.printStackTrace();
                return DownloadStatus.SQL_QUERY_ERROR;
            }
        }
        HelperFunctions.releaseStatement(statement);
        return DownloadStatus.SUCCESS;
    }

    /**
     * Returns codes the same way as getAllPreparedCoursesAndWaiterCalls. Which query runs depends
     * on whether the user's position in the local user list is "runner".
     */
    private int getAllSlipUpdates(Connection connection, String userId) {
        
    /*Check done slips of the current work day.
    A runner is notified about slips accepted by the waiter,
    a waiter is notified about slips taken by a runner.
    */
        if (TextUtils.isEmpty(userId)) {
            return DownloadStatus.SUCCESS;
        } else if (connection == null) {
            return DownloadStatus.CONNECTION_ERROR;
        }
        Statement statement = HelperFunctions.getStatement(connection);
        if (statement == null)
            return DownloadStatus.CONNECTION_ERROR;
        boolean isRunner = isRunner(userId);
        ArrayList<UISlip> slips = new ArrayList<>();
        // userId is non-empty past the guard above, so this always yields the escaped literal.
        String waiter = TextUtils.isEmpty(userId) ? "NULL" : DatabaseUtils.sqlEscapeString(userId);
        String sql;
        // Runner: slips on the current work date that are done, have RunerStatus 2 and are
        // assigned to this user. Waiter: done slips this user created with RunerStatus 1.
        if (isRunner) {
            sql = "SELECT pb.\"Id\", pb.\"UserId\", pb.\"RunerId\", pb.\"BillId\", pb.\"BillCourseId\", pb.\"CourseId\", pb.\"TableId\", " +
                    "pb.\"TimeEnd\", pb.\"RunerStatus\", tb.\"Number\", h.\"Title\", c.\"Title\", b.\"Number\", extract(epoch from pb.\"UpdatedAt\") " +
                    "FROM \"SlipData\" AS pb JOIN \"Bill\" AS b ON b.\"Id\" = pb.\"BillId\" " +
                    "LEFT JOIN \"Table\" AS tb ON tb.\"Id\" = b.\"TableId\" " +
                    "LEFT JOIN \"Hall\" AS h ON h.\"Id\" = tb.\"HallId\" " +
                    "JOIN \"Course\" AS c ON c.\"Id\" = pb.\"CourseId\" " +
                    "WHERE pb.\"WorkDate\" = \"getWorkDate\"() AND pb.\"IsDone\" = TRUE " +
                    "AND (pb.\"RunerStatus\" = " + 2 +
                    " AND pb.\"RunerId\" = " + waiter + ")";
        } else {
            sql = "SELECT pb.\"Id\", pb.\"UserId\", pb.\"RunerId\", pb.\"BillId\", pb.\"BillCourseId\", pb.\"CourseId\", pb.\"TableId\", " +
                    "pb.\"TimeEnd\", pb.\"RunerStatus\", tb.\"Number\", h.\"Title\", c.\"Title\", b.\"Number\", extract(epoch from pb.\"UpdatedAt\") " +
                    "FROM \"SlipData\" AS pb JOIN \"Bill\" AS b ON b.\"Id\" = pb.\"BillId\" " +
                    "LEFT JOIN \"Table\" AS tb ON tb.\"Id\" = b.\"TableId\" " +
                    "LEFT JOIN \"Hall\" AS h ON h.\"Id\" = tb.\"HallId\" " +
                    "JOIN \"Course\" AS c ON c.\"Id\" = pb.\"CourseId\" " +
                    "WHERE pb.\"WorkDate\" = \"getWorkDate\"() AND pb.\"UserId\" = " + waiter + " " +
                    "AND pb.\"IsDone\" = TRUE AND pb.\"RunerStatus\" = " + 1;
        }
        LogManager.print("sql", sql);
        try {
            ResultSet rs = statement.executeQuery(sql);
            while (rs.next()) {
                UISlip slip = new UISlip();
                slip.id = rs.getString(1);
                slip.userId = rs.getString(2);
                slip.runnerId = rs.getString(3);
                slip.billId = rs.getString(4);
                slip.billCourseId = rs.getString(5);
                slip.courseId = rs.getString(6);
                slip.tableId = rs.getString(7);
                slip.courseReadyTime = rs.getString(8);
                slip.runnerStatus = rs.getInt(9);
                slip.table = rs.getString(10);
                slip.hall = rs.getString(11);
                slip.courseName = rs.getString(12);
                slip.billNumber = rs.getString(13);
                slip.updateTimeInMillis = rs.getLong(14);
                slips.add(slip);
            }
            rs.close();

            ArrayList<String> updatedSlipIds = new ArrayList<>();
            // Only slips that pass the time check in shouldShowNotification are notified and
            // collected as updated. A slip with an unchanged UpdatedAt is silently skipped.
            for (UISlip slip : slips) {
                if (shouldShowNotification(slip, isRunner)) {
                    updatedSlipIds.add(slip.id);
                    if (isRunner) {
                        createSlipAcceptedByWaiterNotification(slip);
                    } else {
                        createSlipTakenByRunnerNotification(slip);
                    }
                }
            }

            // Notification and unread bookkeeping sit inside the try, so an SQLException while
            // reading rows skips both.
            WaiterApp myApp = (WaiterApp) getApplication();
            // add the changed slips to this cycle's unread ready courses
            myApp.getNotificationUtils().addUnreadSlips(updatedSlipIds);
            EventBus.getDefault().postSticky(new NotificationStatusEvent());
        } catch (SQLException e) {
            HelperFunctions.releaseStatement(statement);
            e.printStackTrace();
            return DownloadStatus.SQL_QUERY_ERROR;
        }
        HelperFunctions.releaseStatement(statement);
        return DownloadStatus.SUCCESS;
    }

    private int updateTerminalActivityStatus(Connection connection, String terminalId) {
        //Update last activity time of current terminal at most once a minute
        if (System.currentTimeMillis() - mLastTerminalStatusUpdateTime < TERMINAL_STATUS_UPDATE_INTERVAL) {
            return DownloadStatus.SUCCESS;
        }
        if (TextUtils.isEmpty(terminalId)) {
            return DownloadStatus.SUCCESS;
        } else if (connection == null) {
            return DownloadStatus.CONNECTION_ERROR;
        }
        Statement statement = HelperFunctions.getStatement(connection);
        if (statement == null)
            return DownloadStatus.CONNECTION_ERROR;
        // Sets LastActivity to the database's now(). Writing about once a minute keeps this
        // terminal inside the 2-minute window that other devices count.
        String sql = "Update \"Terminal\" SET \"LastActivity\" = now() WHERE \"Id\" = " + DatabaseUtils.sqlEscapeString(terminalId);
        LogManager.print("sql", sql);
        try {
            statement.executeUpdate(sql);
            mLastTerminalStatusUpdateTime = System.currentTimeMillis();
        } catch (SQLException e) {
            HelperFunctions.releaseStatement(statement);
            e.printStackTrace();
            return DownloadStatus.SQL_QUERY_ERROR;
        }
        HelperFunctions.releaseStatement(statement);
        return DownloadStatus.SUCCESS;
    }

    private int checkActiveTerminalsCount(Connection connection, String terminalId) {
    /*Get active count of mobile terminals from DB.
      Check that count with terminal auth key 
      Send actual status of mobile terminals. 
    */
        if (System.currentTimeMillis() - mLastTerminalStatusCheckTime < TERMINAL_STATUS_CHECK_INTERVAL) {
            return DownloadStatus.SUCCESS;
        }
        if (TextUtils.isEmpty(terminalId)) {
            return DownloadStatus.SUCCESS;
        } else if (connection == null) {
            return DownloadStatus.CONNECTION_ERROR;
        }
        Statement statement = HelperFunctions.getStatement(connection);
        if (statement == null)
            return DownloadStatus.CONNECTION_ERROR;
        // Counts active mobile terminals whose LastActivity is within the last two minutes.
        String sql = "SELECT COUNT(\"Id\") FROM \"Terminal\" WHERE \"IsMobile\" = true AND \"IsActive\" = true AND \"LastActivity\" > (now() - '2 min'::interval) ";
        // terminalId is non-empty past the guard above, so this branch always applies and this
        // terminal is left out of the count.
        if (terminalId != null) {
            sql = "SELECT COUNT(\"Id\") FROM \"Terminal\" WHERE \"IsMobile\" = true AND \"IsActive\" = true AND \"LastActivity\" > (now() - '2 min'::interval) AND \"Id\" <> " + DatabaseUtils.sqlEscapeString(terminalId);
        }
        LogManager.print("sql", sql);
        int count = 0;
        try {
            ResultSet rs = statement.executeQuery(sql);
            while (rs.next()) {
                // COUNT returns one row, so this loop body runs once and sets the check timestamp.
                count = rs.getInt(1);
                mLastTerminalStatusCheckTime = System.currentTimeMillis();
            }
            rs.close();

            checkTerminalsCount(count, terminalId);
        } catch (SQLException e) {
            HelperFunctions.releaseStatement(statement);
            e.printStackTrace();
            return DownloadStatus.SQL_QUERY_ERROR;
        }
        HelperFunctions.releaseStatement(statement);
        return DownloadStatus.SUCCESS;
    }

    /**
     * Turns ids into an SQL IN list of escaped literals. For example ["a","b"] gives "('a','b')".
     * The list must not be empty: with no ids, lastIndexOf(',') is -1 and substring throws. Both
     * callers call it only when size() > 0.
     */
    private String generateSql(ArrayList<String> list) {
        StringBuilder idsInSql = new StringBuilder();
        idsInSql.append("(");
        for (String id : list) {
            idsInSql.append(DatabaseUtils.sqlEscapeString(id));
            idsInSql.append(",");
        }
        idsInSql = new StringBuilder(idsInSql.substring(0, idsInSql.toString().lastIndexOf(',')));
        idsInSql.append(")");
        return idsInSql.toString();
    }

    /**
     * Posts a sticky TerminalStatusCheck in three cases. Two of them set isTerminalServiceActive
     * to false: no stored settings, or an auth key that does not decode or reports the terminal
     * service as inactive. The third is when the count exceeds the allowed number. Nothing is
     * posted when the count fits.
     */
    private void checkTerminalsCount(int actualCount, String terminalId) {
        if (getApplication() == null)
            return;
        InfoSettings safeSettings = SettingTable.getSetting(((WaiterApp) getApplication()).getDatabaseHandler());
        if (safeSettings == null) {
            TerminalStatusCheck errorEvent = new TerminalStatusCheck();
            errorEvent.totalActive = actualCount;
            errorEvent.terminalId = terminalId;
            errorEvent.isTerminalServiceActive = false;
            EventBus.getDefault().postSticky(errorEvent);
            return;
        }
        // Decodes the stored auth key with the stored device id. The decoded info carries both the
        // service flag and the allowed mobile-waiter count.
        PaymentsAndServicesInfo servicesInfo = CryptoUtils.decodeAuthKey(safeSettings.authKey, safeSettings.deviceId);
        if (servicesInfo == null || !servicesInfo.isTerminalActive()) {
            TerminalStatusCheck errorEvent = new TerminalStatusCheck();
            errorEvent.totalActive = actualCount;
            errorEvent.terminalId = terminalId;
            errorEvent.isTerminalServiceActive = false;
            EventBus.getDefault().postSticky(errorEvent);
        } else {
            // The +1 adds this terminal back, since the query left it out. With 3 allowed, 3 other
            // active terminals give 4 > 3 and post the event; 2 others give 3 and post nothing.
            if (actualCount + 1 > servicesInfo.mobileWaiter.count) {
                TerminalStatusCheck errorEvent = new TerminalStatusCheck();
                errorEvent.totalActive = actualCount;
                errorEvent.totalAllowed = servicesInfo.mobileWaiter.count;
                errorEvent.terminalId = terminalId;
                errorEvent.isTerminalServiceActive = true;
                EventBus.getDefault().postSticky(errorEvent);
            }
        }
    }

    /**
     * Builds a RepositoryFactory and scans the local user list on each call. It returns true only
     * for a matching id whose position is exactly "runner".
     */
    private boolean isRunner(String userId) {
        if (TextUtils.isEmpty(userId))
            return false;
        RepositoryFactory factory = new RepositoryFactory(((WaiterApp) getApplication()));
        ArrayList<UIUser> users = factory.getDbManager().getUsers();
        for (int i = 0; i < users.size(); i++) {
            UIUser user = users.get(i);
            if (user.id.equals(userId) && user.position.equals("runner"))
                return true;
        }
        return false;
    }

    /**
     * Returns the matching user's name, or an empty string when the id is empty or no user
     * matches. The result is used as the runner name in taken-slip text.
     */
    private String getUser(String userId) {
        if (TextUtils.isEmpty(userId))
            return "";
        RepositoryFactory factory = new RepositoryFactory(((WaiterApp) getApplication()));
        ArrayList<UIUser> users = factory.getDbManager().getUsers();
        for (int i = 0; i < users.size(); i++) {
            UIUser user = users.get(i);
            if (user.id.equals(userId))
                return user.name;
        }
        return "";
    }

    /**
     * Check if notification has to be shown
     *
     * @param slip     - slip field
     * @param isRunner - is current user runner
     * @return - return boolean value if notification has to be shown or not
     */
    private boolean shouldShowNotification(UISlip slip, boolean isRunner) {
        // The status must match the role: 2 for a runner, 1 for a waiter. A slip notifies when its
        // id is new to mSlipUpdateTimes or its time is later than the stored one, and the newer
        // time is then stored. For example, with 100 stored, 100 gives false and 105 gives true
        // and stores 105.
        if (isRunner && slip.runnerStatus == 2) {
            Long lastUpdateTime = mSlipUpdateTimes.get(slip.id);
            if (lastUpdateTime == null || lastUpdateTime < slip.updateTimeInMillis) {
                mSlipUpdateTimes.put(slip.id, slip.updateTimeInMillis);
                return true;
            }
        } else if (!isRunner && slip.runnerStatus == 1) {
            Long lastUpdateTime = mSlipUpdateTimes.get(slip.id);
            if (lastUpdateTime == null || lastUpdateTime < slip.updateTimeInMillis) {
                mSlipUpdateTimes.put(slip.id, slip.updateTimeInMillis);
                return true;
            }
        }
        return false;
    }

    /**
     * A sticky subscriber on the main thread, so a pause request posted before this service
     * registered is still delivered when it registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN, priority = 1)
    public void onEvent(SyncStartStopEvent event) {
        if (event == null)
            return;
        // Removing the sticky event consumes it, so it is not delivered again to a later
        // registration.
        EventBus.getDefault().removeStickyEvent(SyncStartStopEvent.class);
        LogManager.print("Service", "start/stop sync");
        mShouldPause = event.pauseRunning;
    }

    /**
     * A local binder: getService hands bound clients this service instance directly.
     */
    public class MyBinder extends Binder {
        public SyncService getService() {
            return SyncService.this;
        }
    }
}

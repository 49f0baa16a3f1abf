/*
 * Keeps the SDK's login state in static fields and drives login through a fixed sequence. init
 * validates its arguments, confirms it runs in the app's main process, marks the state Progress
 * and asks ApiClient for a profile. The answer comes back through EventBus to resultListener. On
 * code 0 it parses the JSON profile, on code 2 it restores the cached profile, and on any other
 * code it maps the error and reports failure through notifyInitResult. A successful login stores
 * session, account and limits in ConfigStore, reports success, and then starts the LPS client on
 * the host and port taken from the "lps" value. From then on, push events from a listener
 * registered once per process trigger message fetches, while unInit or onSessionError clear the
 * state and stop LPS.
 */
package com.calvodor.sdkbase.message;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.calvodor.android.lps.ConnectState;
import com.calvodor.android.lps.LPS;
import com.calvodor.android.lps.RKPushMessageListener;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.push.PushManager;
import com.calvodor.sdkbase.util.ConfigStore;
import com.calvodor.sdkbase.util.DeviceInfo;
import com.calvodor.sdkbase.util.StringUtils;
import com.calvodor.sdkbase.http.ApiClient;
import com.calvodor.sdkbase.http.EventBus;
import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudFatalExceptionCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudLogCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudReceivedUserDefinedMsgCallBack;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpHost;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so one login state exists per process; init, the EventBus listener, the
 * push listener and unInit all read and write the same fields.
 */
public class RKCloudCore {

    private static final String TAG = "g";

    /**
     * Set only when init gets a non-null context, and always to the application context, so no
     * Activity is retained; the log receiver, LPS and LogoutManager all use it.
     */
    public static Context appContext;
    /**
     * Written only by setServerAddress after validation; it is handed to apiClient only if
     * apiClient already exists when the setter runs.
     */
    public static String serverAddress;
    public static int serverPort;
    /**
     * 相关全局变量
     */
    private static String sdkKey;
    /**
     * These account fields are filled either from a profile result or from prefs during offline
     * init; unInit resets each to an empty string.
     */
    private static String userName;
    private static String password;
    private static String userId;
    private static String session;
    private static boolean debug = false;
    /**
     * Stays null until init reaches ConfigStore.getInstance(), which is why unInit, the limit
     * getters and the notification-name methods check it first.
     */
    public static ConfigStore prefs;
    public static ApiClient apiClient;
    /**
     * For these limits, zero means "not known yet": each getter treats a value of 0 or less as
     * absent and falls back to prefs, then to a fixed default.
     */
    private static int groupMax = 0;
    private static int attendeeMax = 0;
    private static long mediaSizeMax = 0;
    private static int audioDurationMax = 0;
    private static int videoDurationMax = 0;
    /**
     * Starts at 120 seconds, but every profile result overwrites it with optLong("revinter", 0),
     * so a profile without that key makes getRevokeTimeout fall back.
     */
    private static long revokeTimeout = 2 * 60;
    private static boolean supportHistory = false;
    /**
     * Set to true once a fatal exception has been reported and reset to false after each
     * successful profile result, so each login reports at most one fatal error.
     */
    private static boolean sessionErrorNotified = false;

    /**
     * Maps a message type to its callback; setMessageCallBack removes the entry when given null,
     * and getMessageCallBacks exposes this same map.
     */
    private static HashMap<Integer, RKCloud.MessageCallBack> messageCallBacks = new HashMap<Integer, RKCloud.MessageCallBack>();

    /**
     * The only opCode that notifyInitResult acts on.
     */
    private static final int GET_PROFILE = 1; // 获取配置

    /**
     * 0 is the success code passed to notifyInitResult; any other value is passed to onFail
     * unchanged.
     */
    private static final int INIT_SUCESS = 0; // 配置文件服务器返回成功
    /**
     * Reported by offlineInit when no cached session exists.
     */
    private static final int INIT_MAX_USER = 1;

    /**
     * Makes registerPushListener register the push listener at most once per process; the check
     * and the set both happen inside a synchronized block on this same object.
     */
    private static final AtomicBoolean initLock = new AtomicBoolean(false);

    /**
     * A TreeSet, so getDeviceTypes joins the entries in ascending order: "0,1,2,3".
     */
    private static TreeSet<Integer> deviceTypes = new TreeSet<Integer>();

    /**
     * Built with the same identifier string that registerPushListener uses, so push events for
     * this client reach that listener.
     */
    private static final LPS lpsClient = new LPS("vnd.android.calvodor.lps/rongkebasecloud");

    static {
        deviceTypes.add(0);
        deviceTypes.add(1);
        deviceTypes.add(2);
        deviceTypes.add(3);
    }

    /**
     * Lets setLogReceiverEnabled skip a second register or unregister; Android throws if you
     * unregister a receiver that is not registered.
     */
    private static boolean logReceiverRegistered = false;

    /**
     * 接收远端的日志
     */
    private static BroadcastReceiver logReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the action_remote_log action is handled; the level defaults to 3 when the extra
            // is missing, and the entry is replayed through RKCloudLog.
            if ("action_remote_log".equals(intent.getAction())) {
                int level = intent.getIntExtra("remote_log_key_level", 3);
                String tag = intent.getStringExtra("remote_log_key_tag");
                String logContent = intent.getStringExtra("remote_log_key_content");
                RKCloudLog.log(level, tag, logContent);
            }
        }
    };

    /**
     * 注册或反注册接收远端日志的广播接收者
     *
     * @param register
     */
    private synchronized static void setLogReceiverEnabled(boolean register) {
        // Synchronized so that checking the flag and registering happen together; the flag is
        // changed before the Context call.
        if (register) {
            if (logReceiverRegistered) {
                return;
            }
            logReceiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction("action_remote_log");
            appContext.registerReceiver(logReceiver, filter);
        } else {
            if (!logReceiverRegistered) {
                return;
            }
            logReceiverRegistered = false;
            appContext.unregisterReceiver(logReceiver);
        }

    }

    /**
     * 处理Profile返回结果
     *
     * @param result
     */
    private static void handleInitResult(Result result) {
        // getString throws JSONException when "api", "ss", "uid" or "lps" is missing, which sends
        // control to the catch block, while the optInt/optLong fields default to 0. On success the
        // steps run in this order: store to prefs, set state, fire the callback, start LPS, fetch
        // messages, register push.
        String jsonResult = result.getJsonResult();
        try {
            JSONObject jsonObj = new JSONObject(jsonResult);

            String apiHost = jsonObj.getString("api");
            // Passes the profile's "api" value to apiClient, and the same value is stored under
            // key_api_host so offlineInit can restore it.
            apiClient.setSessionId(apiHost);
            session = jsonObj.getString("ss");
            userId = jsonObj.getString("uid");
            groupMax = jsonObj.optInt("groupmax", 0);
            attendeeMax = jsonObj.optInt("attendeemax", 0);
            mediaSizeMax = jsonObj.optInt("mmsmax", 0);
            revokeTimeout = jsonObj.optLong("revinter", 0);
            int isSupHis = jsonObj.optInt("suphis");
            // Any nonzero suphis turns on history support.
            supportHistory = (isSupHis != 0);

            // The audio and video limits are fixed at 60 and 10 here and are not read from the
            // profile.
            audioDurationMax = 60;
            videoDurationMax = 10;

            // The user name and password come from the map attached to the result, under the keys
            // userName and pwd, not from the JSON.
            @SuppressWarnings("unchecked")
            HashMap<String, String> accountHashMap = (HashMap<String, String>) result.obj;
            userName = accountHashMap.get("userName");
            password = accountHashMap.get("pwd");

            // Expected to look like "host:port"; the split below turns a value such as "abc:5222"
            // into lpsStr[0] = "abc" and lpsStr[1] = "5222".
            String lps = jsonObj.getString("lps");

            prefs.put("key_is_support_history", isSupHis);
            prefs.put("key_user_session", session);
            prefs.put("key_api_host", apiHost);
            prefs.put("key_user_name", userName);
            prefs.put("key_user_pwd", password);
            prefs.put("key_user_uid", userId);
            prefs.put("key_user_lps", lps);
            prefs.put("key_user_group_max", groupMax);
            prefs.put("key_user_attend_max", attendeeMax);
            prefs.put("key_mediafile_size_max",
                    mediaSizeMax);
            prefs.put("key_duration_audiomms_max", audioDurationMax);
            prefs.put("key_duration_videomms_max", videoDurationMax);
            // The state is set before the callback so that isInitSuccess() already returns true
            // inside onSuccess and inside the push listener.
            state = InitState.Sucess;

            notifyInitResult(GET_PROFILE, INIT_SUCESS);
            String[] lpsStr = lps.split(":");

            // init lps
            lpsClient.init( appContext, RKCloudCore.getUserId(),
                    lpsStr[0], lpsStr[1], session,RKCloudCore.getUserId());

            lpsClient.startLPS(RKCloudCore.getUserId(),
                    lpsStr[0],lpsStr[1],session,RKCloudCore.getUserId());

            RKCloudLog.d(TAG,
                    "init Result success. isSupportHistoryMessage = "
                            + supportHistory);
            // Pulls any messages that are waiting right after LPS starts, then registers with the
            // push provider.
            apiClient.getMessage();
            PushManager.getInstance().registerPush();
        } catch (JSONException e) {
            e.printStackTrace();
            // A profile that can't be read fails the init as other failures do.
            userName = "";
            // Resetting to Idle lets a later init call try again instead of being ignored as
            // Progress.
            state = InitState.Idle;
            notifyInitResult(GET_PROFILE, 1);
        }

    }

    /**
     * 离线登录
     */
    private static void offlineInit() {
        // Runs when the profile request returns code 2 and uses the session cached by an earlier
        // successful login. revokeTimeout and the duration limits are not loaded here, so their
        // getters read prefs or fall back to defaults.
        RKCloudLog.d(TAG, "doOfflineInit--begin");
        String sessionId = prefs.get("key_user_session", "");
        // session为空表示从来没有认证过
        if (TextUtils.isEmpty(sessionId)) {
            state = InitState.Idle;
            notifyInitResult(GET_PROFILE, INIT_MAX_USER);
        } else {// 离线登录
            String hostStr = prefs.get("key_api_host", "");
            apiClient.setSessionId(hostStr);
            userName = prefs.get("key_user_name", "");
            password = prefs.get("key_user_pwd", "");
            userId = prefs.get("key_user_uid", "");
            int isSupHis = prefs
                    .get("key_is_support_history", 0);
            supportHistory = (isSupHis == 1);
            session = sessionId;
            String lps = prefs.get("key_user_lps", "");
            // The defaults 50, 500 and 2 MiB apply only when the key was never stored.
            groupMax = prefs.get("key_user_group_max", 50);
            attendeeMax = prefs.get("key_user_attend_max", 500);
            // 2 * 1024 * 1024L is 2,097,152 bytes.
            mediaSizeMax = prefs.get("key_mediafile_size_max",
                    2 * 1024 * 1024L);
            RKCloudLog.d(TAG, "doOfflineInit--offline init Result success. isSupportHistoryMessage = "
                    + supportHistory);
            state = InitState.Sucess;

            // As in handleInitResult, success is reported before LPS starts, using the stored
            // "host:port" value.
            notifyInitResult(GET_PROFILE, INIT_SUCESS);

            String[] lpsStr = lps.split(":");

            // init lps
            lpsClient.init( appContext, RKCloudCore.getUserId(),
                    lpsStr[0], lpsStr[1], session,RKCloudCore.getUserId());

            lpsClient.startLPS(RKCloudCore.getUserId(),
                    lpsStr[0],lpsStr[1],session,RKCloudCore.getUserId());
        }
        RKCloudLog.d(TAG, "doOfflineInit--end");
    }

    /**
     * 设置服务器地址以及端口<br>
     *
     * @param ip
     *            服务器ip
     * @param port
     *            服务器端口
     */
    public static void setServerAddress(final String ip, final int port) {
        // Invalid input is ignored silently and leaves the previous address in place.
        if (TextUtils.isEmpty(ip) || port <= 0) {
            return;
        }
        serverAddress = ip;
        serverPort = port;
        if (apiClient != null) {
            apiClient.setApiHost(serverAddress, serverPort);
        }
    }

    /**
     * Whether to open a log
     *
     * @param debug
     *            true open the log， false do not output the log
     */
    public static void setDebug(final boolean debug) {
        // The debug flag is also pushed into LPS and RKCloudLog, so one call controls logging in
        // all three.
        RKCloudCore.debug = debug;
        LPS.setDebug(debug);
        RKCloudLog.setDebug(debug);
    }

    /**
     * 返回当前的debug模式
     *
     * @return 当前debug模式
     */
    public static boolean isDebug() {
        return debug;
    }

    /**
     * Set log callback
     *
     * @param logCallBack
     *            LogCallBack
     */
    public static void setLogCallBack(final RKCloudLogCallBack logCallBack) {
        RKCloudLog.setRKCloudLogCallBack(logCallBack);
    }

    /**
     * Called from every init, even one that later fails its argument checks; the initLock check
     * makes calls after the first do nothing. The listener drops every message until init has
     * succeeded.
     */
    private static void registerPushListener() {
        synchronized (initLock){
            if (initLock.get()) {
                return;
            }

            initLock.set(true);
            LPS.registerNPSMessageListener("vnd.android.calvodor.lps/rongkebasecloud", new RKPushMessageListener() {
                @Override
                public void onReciveMessage(String type, String message) {
                    RKCloudLog.d(TAG, "onReciveMessage---begin---received type = " + type + ", message = " + message);
                    if (!isInitSuccess()) {
                        RKCloudLog.w(TAG, "onReciveMessage type = " + type + ", but sdk not init sucess so do nothing.");
                        return;
                    }

                    // The literal NMN triggers a fetch from the server and is not forwarded; every
                    // other payload goes to MessageReceiver, and only that path reaches the
                    // closing log line.
                    if (message.equals("NMN")) {
                        if (isInitSuccess()) {
                            RKCloudLog.d(TAG, "onReciveMessage--received NMN, and call getMmessage()");
                            apiClient.getMessage();
                        } else {
                            RKCloudLog.w(TAG, "onReciveMessage--received NMN, but RKCloud is uninit, so ingore.");
                        }
                        return;
                    } else {
                        MessageReceiver.getInstance().onMessageReceived(message);
                    }
                    RKCloudLog.d(TAG, "onReciveMessage---end---received  type = " + type + ", message = " + message);
                }

                @Override
                public void onReciveAuthResult(String type, boolean result) {
                    RKCloudLog.i(TAG, "onReciveAuthResult result : " + result);

                    // A failed push authentication is treated like server code 1011:
                    // onSessionError uninitializes the SDK and reports fatal code 1.
                    if (!result) {
                        onSessionError(1011);
                    }
                }

                @Override
                public void onConnectionChange(String type, ConnectState connectState) {
                    RKCloudLog.i(TAG, "onConnectionChange state : " + connectState);

                    // 连接成功后拉取消息
                    if (ConnectState.CONNECTED == connectState) {
                        if (!isInitSuccess()) {
                            RKCloudLog.w(TAG, "onConnectionChange notify, but not init; so  just return.");
                            return;
                        }
                        apiClient.getMessage();
                    }
                }
            });
        }
    }

    /**
     * 初始化RKCloud SDK<br>
     *
     * @param context
     *            A Context of the application package RKCloud
     *            for accessing various environments
     * @param userName
     *            Account number is not null or empty
     * @param pwd
     *            Account password is not null or empty
     * @param initCallBack
     *            InitCallBack
     */
    public synchronized static void init(Context context, String userName,
                                         String pwd, InitCallBack initCallBack) {

        // With a null context, appContext keeps whatever value it already had, and the call later
        // fails with code 3.
        if (context != null) {
            appContext = context.getApplicationContext();
            LPS.setContext(context.getApplicationContext());
            LogoutManager.getInstance().loadPending(appContext);
        }

        RKCloudLog.d(TAG, "-----------------init sdk--begin------------------------"
                + ("sdk_ver : " + "3.6.0.1"));

        // 初始化sdk之前，注册一个推送监听者.
        PushManager.getInstance().init(appContext);
        registerPushListener();

        // Missing arguments produce onFail(3), or no callback at all when initCallBack itself is
        // null.
        if (context == null || TextUtils.isEmpty(userName)
                || TextUtils.isEmpty(pwd) || initCallBack == null) {
            if (initCallBack != null) {
                initCallBack.onFail(3);
            }
            RKCloudLog.w(TAG, "init sdk--some params are empty.");
            return;
        }

        // The name is normalized before it is compared with the stored name; for example, " User01
        // " becomes "user01" and matches a stored "user01".
        userName = userName.toLowerCase(Locale.US).trim();
        // In any process other than the main one, init returns without calling the callback.
        if (!isMainProcess(appContext)) {
            RKCloudLog.w(TAG, "init sdk--Application on start by Other service, ingore. ");
            return;
        }

        // Without an SDK key from DeviceInfo, init fails with code 1001.
        String deviceSdkKey = DeviceInfo.getSdkKey(context);
        if (TextUtils.isEmpty(deviceSdkKey)) {
            initCallBack.onFail(1001);
            RKCloudLog.w(TAG, "init sdk--Unable to get the sdk key.");
            return;
        }

        // 初始化进行中再次调用.
        if (state == InitState.Progress) {
            RKCloudLog.w(TAG, "init sdk--RKCloud is Progressing, so return.");
            return;
        }

        // 如果已经初始化了. 并且, 是同一个username.则直接回调对方初始化成功.
        if (state == InitState.Sucess) {
            RKCloudLog.w(TAG, "init sdk--RKCloud has been initialized.");
            String oldName = "";
            if (prefs != null) {
                oldName = prefs.get("key_user_name", "");
            }
            if (oldName.equalsIgnoreCase(userName)) {
                initCallBack.onSuccess();
                RKCloudLog.w(TAG, "init sdk--RKCloud has been success, so return.");
                return;
            } else {
                RKCloudLog.d(TAG, "init sdk--username changed, so exeute unInit function, and name before: "
                        + oldName + ", after: " + userName);
                unInit();
            }
        }
        RKCloudLog.d(TAG, "-----------------init sdk--begin[2]------------------------");

        RKCloudLog.d(TAG, "init sdk--context=" + appContext);

        // notifyInitResult reports to this callback, so a later init call replaces where results
        // are delivered.
        RKCloudCore.initCallBack = initCallBack;

        prefs = ConfigStore.getInstance();
        apiClient = ApiClient.getInstance();
        // Called only to obtain the singleton at this point; the returned instance is not kept.
        MessageReceiver.getInstance();

        // With a cached session, the stored name is restored before the request, although the
        // request itself still uses the normalized argument.
        String sessionId = prefs.get("key_user_session", "");
        if (!TextUtils.isEmpty(sessionId)) {
            RKCloudCore.userName = prefs.get("key_user_name", "");
        }
        sdkKey = deviceSdkKey;
        String pkgName =  DeviceInfo.getPackageName(context);
        String osName =  DeviceInfo.getOsName();
        String osVersion =  DeviceInfo.getOsVersion();
        String manufacturer = DeviceInfo.getManufacturer();
        String model =  DeviceInfo.getDeviceModel();
        // Produces "0,1,2,3" from the static set.
        String deviceTypeList = getDeviceTypes();

        RKCloudLog.d(TAG, String
                .format("init sdk--userName=%s pwd=%s package=%s OsName=%s OsVersion=%s Manufacturer=%s DeviceModel=%s RKCloudType=%s",
                        userName, "******", pkgName,osName,osVersion,manufacturer,model,deviceTypeList));

        // Progress is set before the request is sent, so overlapping init calls stop at the
        // Progress check above.
        state = InitState.Progress;
        EventBus.getInstance().addResultListener(resultListener);
        /**
         * String sdkKey,String accountName,String pwd,String
         * packageName,String osName,String osVersion,String sdkVersion, String
         * manufacturer, String deviceModel, String deviceTypes
         */
        if (TextUtils.isEmpty(sessionId)) {
            // The request is asynchronous; its outcome reaches resultListener through EventBus.
            apiClient.getProfile(sdkKey, userName, pwd, pkgName, osName,osVersion,
                    "3.6.0.1", manufacturer, model,deviceTypeList);
        } else {
            apiClient.getProfile(sdkKey, userName, pwd, pkgName, osName,osVersion,
                    "3.6.0.1", manufacturer, model,deviceTypeList);
        }
        RKCloudLog.d(TAG,
                "-----------------init sdk--end------------------------");
    }

    /**
     * 处理获取配置（登录）的结果
     */
    private static EventBus.ResultListener resultListener = new EventBus.ResultListener() {
        // Handles two result types. A GET_PROFILE result finishes init and always calls
        // notifyInitResult. A GET_PROFILE_WITH_MID result repeats the profile storage and the LPS
        // start without calling the init callback or registering push, and it turns codes 1010 and
        // 1011 into session errors.
        @Override
        public void onResult(Result result) {
            RKCloudLog
                    .d(TAG,
                            "-----------------base:result[getProfile]--begin------------------------");
            RKCloudLog.d(TAG,
                    "base:result[getProfile]--opCode=" + result.getResultCode());
            // 1.收到登录的结果，打开日志的广播接收者
            setLogReceiverEnabled(true);

            if (MessageType.GET_PROFILE == result.getType()) {
                if (result.getResultCode() == 0) {
                    handleInitResult(result);
                    // Cleared so a session error in this new login can be reported again.
                    sessionErrorNotified = false;
                } else if (result.getResultCode() == 2) {
                    // 先前已经成功获取过了一次,可以进行离线处理.
                    offlineInit();
                } else {
                    // Failure codes are mapped before being reported: 1003→1001, 1010→1003,
                    // 1999→1004, and anything else→1. For example, a server code of 1010 reaches
                    // onFail(1003).
                    userName = "";
                    state = InitState.Idle;
                    int detail = 1;
                    switch (result.getResultCode()) {
                        case 1003:
                            detail = 1001;
                            break;
                        case 1010:
                            detail = 1003;
                            break;
                        case 1999:
                            detail = 1004;
                            break;
                        default:
                            break;
                    }

                    notifyInitResult(GET_PROFILE, detail);
                }
            } else if (MessageType.GET_PROFILE_WITH_MID == result.getType()) {
                if (result.getResultCode() == 0) {
                    try {
                        // Unlike handleInitResult, a JSONException here is only printed; the state
                        // and callbacks are left as they were.
                        JSONObject jsonObj = new JSONObject(result.getJsonResult());

                        String apiHost = jsonObj.getString("api");
                        apiClient.setSessionId(apiHost);
                        session = jsonObj.getString("ss");
                        userId = jsonObj.getString("uid");
                        groupMax = jsonObj.optInt("groupmax", 0);
                        attendeeMax = jsonObj.optInt("attendeemax", 0);
                        mediaSizeMax = jsonObj.optInt("mmsmax", 0);
                        revokeTimeout = jsonObj.optLong("revinter", 0);
                        int isSupHis = jsonObj.optInt("suphis");
                        supportHistory = (isSupHis != 0);

                        audioDurationMax = 60;
                        videoDurationMax = 10;

                        @SuppressWarnings("unchecked")
                        HashMap<String, String> accountHashMap = (HashMap<String, String>) result.obj;
                        userName = accountHashMap.get("userName");
                        password = accountHashMap.get("pwd");
                        // A non-empty mid is saved as the last registered push id and clears any
                        // pending logout for that id.
                        String modeMid = accountHashMap.get("mid");

                        if(!TextUtils.isEmpty(modeMid)){
                            prefs.put("key_last_xiaomi_registerid", modeMid);
                            LogoutManager.getInstance().clearLogout(appContext,modeMid);
                        }
                        String lps = jsonObj.getString("lps");

                        // Stores the raw suphis value, with 0 when it is absent.
                        prefs.put("key_is_support_history", jsonObj.optInt("suphis", 0));

                        prefs.put("key_user_session", session);
                        prefs.put("key_api_host", apiHost);
                        prefs.put("key_user_name", userName);
                        prefs.put("key_user_pwd", password);
                        prefs.put("key_user_uid", userId);
                        prefs.put("key_user_lps", lps);
                        prefs.put("key_user_group_max", groupMax);
                        prefs.put("key_user_attend_max", attendeeMax);
                        prefs.put("key_mediafile_size_max", mediaSizeMax);
                        prefs.put("key_duration_audiomms_max", audioDurationMax);
                        prefs.put("key_duration_videomms_max", videoDurationMax);
                        state = InitState.Sucess;

                        String[] lpsStr = lps.split(":");

                        lpsClient.init( appContext, RKCloudCore.getUserId(),
                                lpsStr[0], lpsStr[1], session,RKCloudCore.getUserId());

                        lpsClient.startLPS(RKCloudCore.getUserId(),
                                lpsStr[0],lpsStr[1],session,RKCloudCore.getUserId());

                        RKCloudLog.d(TAG, "init Result success. isSupportHistoryMessage = "
                                + supportHistory);
                        apiClient.getMessage();
                        sessionErrorNotified = false;

                        /***************************************** 重新获取Profile，填写modemid字段 **********************************/
                        String newRegId = prefs.get("key_new_xiaomi_registerid", "");
                        if(!TextUtils.isEmpty(newRegId) && !newRegId.equals(modeMid)){
                            String pkgName = DeviceInfo.getPackageName(appContext);
                            String osName = DeviceInfo.getOsName();
                            String osVersion = DeviceInfo.getOsVersion();
                            String manufacturer = DeviceInfo.getManufacturer();
                            String model = DeviceInfo.getDeviceModel();
                            String deviceTypeList = RKCloudCore.getDeviceTypes();

                            apiClient.getProfileWithMid(session, sdkKey,
                                    userName, password,  pkgName, osName, osVersion, "3.6.0.1", manufacturer,model,deviceTypeList,newRegId);

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (1011 == result.getResultCode()) {
                    // onSessionError reports fatal code 1 for 1011 and fatal code 2 for 1010;
                    // other failure codes of this type are ignored.
                    onSessionError(result.getResultCode());
                } else if (1010 == result.getResultCode()) {
                    onSessionError(result.getResultCode());
                }
            }
            RKCloudLog
                    .d(TAG,
                            "-----------------base:result[getProfile]--end------------------------");
        }
    };

    /**
     * 反初始化<br>
     */
    public static void unInit() {

        // The old push id and session are read before prefs.clear() below, because the clear would
        // erase them. Push unregistration and the pending-logout record happen even when the state
        // is already Idle.
        String oldPushId = "";



        String oldSessionId = "";
        if(prefs != null) {
            oldPushId = prefs.get("key_last_xiaomi_registerid", "");
            oldSessionId = prefs.get("key_user_session", "");
        }

        PushManager.getInstance().unregisterPush(oldPushId);

        HttpHost host = null;
        if(apiClient != null){
            host = apiClient.getCurrentHost();
        }

        // A pending logout is stored only when a session, a push id and a current host are all
        // known.
        if(!TextUtils.isEmpty(oldSessionId) && !TextUtils.isEmpty(oldPushId) && host != null){
            RKCloudLog.i(TAG, "logout third push." );
            LogoutManager.getInstance().saveLogoutRequest(appContext, host.getHostName(), host.getPort(), oldPushId, oldSessionId);
        }

        if (state == InitState.Idle) {
            RKCloudLog.w(TAG, "-----------------sdk unInit----but status was idle-------------------");
            return;
        }

        state = InitState.Idle;
        RKCloudLog.w(TAG, "-----------------sdk unInit-----------------------");

        if(prefs != null) {
            // Clears every stored value, so the next init has no cached session and cannot fall
            // back to offlineInit.
            prefs.clear();
        }

        if (apiClient != null) {
            apiClient.cancelRequests();
        }

        lpsClient.unInit();

        // setLogReceiverEnabled(false) does nothing if the receiver was never registered.
        if(appContext != null && logReceiver != null){
            // 反注册日志接收者
            setLogReceiverEnabled(false);
        }

        session = "";
        userName = "";
        password = "";
        userId = "";
    }

    /**
     * 注册用户自定义消息回调<br>
     *
     * @param userDefinedMsgCallBack
     */
    public static void setUserDefinedMsgCallBack(
            RKCloudReceivedUserDefinedMsgCallBack userDefinedMsgCallBack) {
        EventBus.getInstance().setUserDefinedMsgCallBack(userDefinedMsgCallBack);
    }

    /**
     * 注册消息回调(由消息触发)
     *
     * @param type
     * @param callBack
     */
    public static void setMessageCallBack(int type, RKCloud.MessageCallBack callBack) {
        // A null callback unregisters the type, so each type holds at most one callback.
        if (callBack == null) {
            messageCallBacks.remove(type);
        } else {
            messageCallBacks.put(type, callBack);
        }
    }

    private static RKCloudFatalExceptionCallBack fatalExceptionCallBack;

    public static void setFatalExceptionCallBack(
            RKCloudFatalExceptionCallBack rkCloudFatalExceptionCallBack) {
        fatalExceptionCallBack = rkCloudFatalExceptionCallBack;
    }

    // 反初始化并只通知一次致命异常：1011 回调 1，其余回调 2
    public synchronized static void onSessionError(int code) {
        // unInit always runs, even when no fatal callback is set or a fatal error was already
        // reported.
        unInit();
        if (fatalExceptionCallBack != null) {
            if (!sessionErrorNotified) {
                int errCode = 1;
                if (code != 1011) {
                    errCode = 2;
                }
                fatalExceptionCallBack.onRKCloudFatalException(errCode);
                sessionErrorNotified = true;
            } else {
                RKCloudLog.w(TAG, "session error is callback");
            }
        }
    }

    /**
     * 是否初始化成功<br>
     *
     * @return true表示当前账号初始化成功，false则相反
     */
    public static boolean isInitSuccess() {
        // Reads the volatile state, so callers on other threads, such as the push listener, see
        // the latest value.
        return state == InitState.Sucess;
    }

    public static HttpHost getApiHost() {
        // Returns null until init has created apiClient.
        HttpHost apiHost = null;
        if (apiClient != null) {
            apiHost = apiClient.getCurrentHost();
        }
        return apiHost;
    }

    public static String getSession() {
        return session;
    }

    /**
     * 获取初始化结果回调的用户名<br>
     *
     * @return String 初始化结果回调的用户名
     */
    public static String getUserName() {
        return userName;
    }

    public static String getPassword() {
        return password;
    }

    public static String getUserId() {
        return userId;
    }

    /**
     * 用户可以拥有的最大群数<br>
     *
     * @return 用户可以拥有的最大群数
     */
    public static int getGroupMax() {
        // Uses the profile value if it is positive, then prefs, then 50. For example, a profile
        // without groupmax leaves 0 in both the field and prefs, so the result is 50.
        if (groupMax > 0) {
            return groupMax;
        }
        int num = 0;
        if (prefs != null) {
            num = prefs.get("key_user_group_max", 0);
        }
        if (num <= 0) {
            num = 50;
        }
        return num;
    }

    /**
     * 获取群组中可以拥有成员的最大数量<br>
     *
     * @return 群组中可以拥有成员的最大数量
     */
    public static int getAttendeeMax() {
        // Uses the same fallback chain, ending in 100.
        if (attendeeMax > 0) {
            return attendeeMax;
        }
        int num = 0;
        if (prefs != null) {
            num = prefs.get("key_user_attend_max", 0);
        }
        if (num <= 0) {
            num = 100;
        }
        return num;
    }

    /**
     * 获取数位单位为字节的网络多媒体文件大小大的限制<br>
     *
     * @return 网络多媒体文件大小大的限制
     */
    public static long getMediaSizeMax() {
        // Uses the same fallback chain, ending in 2,097,152 bytes.
        if (mediaSizeMax > 0) {
            return mediaSizeMax;
        }
        long l = 0;
        if (prefs != null) {
            l = prefs.get("key_mediafile_size_max", 0L);
        }

        if (l <= 0) {
            l = 2 * 1024 * 1024;
        }
        return l;
    }

    /**
     * 获取数位单位为S的通过RKCloudMediaSDK发送语音消息的最大时长限制<br>
     *
     * @return 获取数位单位为S的通过RKCloudMediaSDK发送语音消息的最大时长限制
     */
    public static int getAudioDurationMax() {
        // Uses the same fallback chain, ending in 60 seconds.
        if (audioDurationMax > 0) {
            return audioDurationMax;
        }
        int num = 0;
        if (prefs != null) {
            num = prefs.get("key_duration_audiomms_max", 0);
        }
        if (num <= 0) {
            num = 60;
        }
        return num;
    }

    /**
     * 获取数位单位为S的通过RKCloudMediaSDK发送视频消息的最大时长限制<br>
     *
     * @return 获取数位单位为S的通过RKCloudMediaSDK发送视频消息的最大时长限制
     */
    public static int getVideoDurationMax() {
        // Uses the same fallback chain, ending in 10 seconds.
        if (videoDurationMax > 0) {
            return videoDurationMax;
        }
        int num = 0;
        if (prefs != null) {
            num = prefs.get("key_duration_videomms_max", 0);
        }
        if (num <= 0) {
            num = 10;
        }
        return num;
    }

    public static long getRevokeTimeout() {
        // Uses the same fallback chain, reading key_revoke_message_timeout and ending in 120
        // seconds.
        if (revokeTimeout > 0) {
            return revokeTimeout;
        }
        long l = 0;
        if (prefs != null) {
            l = prefs.get("key_revoke_message_timeout", 0L);
        }
        if (l <= 0) {
            l = 2 * 60;
        }

        return l;
    }

    public static boolean isSupportHistoryMessage() {
        // Logs at verbose level on every call before returning the flag.
        RKCloudLog.v(TAG, "isSupportHistoryMessage : " + supportHistory);
        return supportHistory;
    }

    /**
     * @return the messageCallBacks
     */
    static HashMap<Integer, RKCloud.MessageCallBack> getMessageCallBacks() {
        // Package-private and returns the live map, so changes made through setMessageCallBack are
        // visible to callers.
        return messageCallBacks;
    }

    private static String getDeviceTypes() {
        // Joins the sorted set with commas for the profile request.
        return StringUtils.join(deviceTypes.toArray(), ",");
    }

    /**
     * 通知初始化结果
     *
     * @param opCode
     *            结果类型
     * @param resultCode
     *            失败详细信息
     */
    private static void notifyInitResult(final int opCode,
                                         final int resultCode) {
        // Ignores other opCodes and a null callback; 0 becomes onSuccess, and any other code is
        // passed to onFail as is.
        if (opCode == GET_PROFILE && initCallBack != null) {
            // 如果获取配置文件失败，则返回其它的result code
            if (resultCode == INIT_SUCESS) {
                initCallBack.onSuccess();
            } else {
                initCallBack.onFail(resultCode);
            }

        }
    }

    /**
     * Volatile because it is read from the push and EventBus callbacks as well as from init.
     */
    private static volatile InitState state = InitState.Idle;

    private enum InitState {
        Idle, Progress, Fail, Sucess
    }

    // 初始化结果回调
    private static InitCallBack initCallBack;

    /**
     * 判断当前进程是否为应用主进程
     *
     * @param context
     * @return
     */
    private static boolean isMainProcess(Context context) {
        // A process counts as the main process only when its PID matches the current one and its
        // name equals the package name; secondary processes usually carry a ":suffix" in their
        // names.
        ActivityManager am = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am
                .getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 设置第三方推送参数<br>
     *
     * @param key key
     * @param value value
     */
    public static void setPushParams(String key, String value){
        // Forwards directly to PushManager's static setter, whether or not init has run.
        PushManager.setParams(key, value);
    }

    /**
     * 设置推送tag<br>
     *
     * @param tags tag集合
     */
    public static void setPushTag(String tags){
        // Forwards directly to PushManager.
        PushManager.setTags(tags);
    }

    /**
     * 设置客户端的通知栏显示名称<br>
     * @param name
     */
    public static void setNotificationName(String name) {
        // Ignored before init, when prefs is null; an empty name removes the stored value instead
        // of storing an empty one.
        if(prefs != null){
            if(TextUtils.isEmpty(name)) {
                prefs.remove("key_notification_name");
            }else {
                prefs.put("key_notification_name",name);
            }
        }
    }

    public static String getNotificationName() {
        // Returns null before init or when no name has been set.
        if(prefs != null){
            return prefs.get("key_notification_name",null);
        }
        return null;
    }
}

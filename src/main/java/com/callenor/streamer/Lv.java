/*
 * Holds the app-wide state for the streaming client: server address, session, token, login status,
 * current activity, stream data and the socket and chat objects, all kept in static fields that
 * every screen reads and writes. onCreate fills in device and version details, opens the
 * preferences store and registers the lifecycle callbacks, which keep mActivity pointing at the
 * newest created activity. The API wrappers, alerts and screen switches all run against mActivity,
 * so they depend on that hook. log, error and i write to logcat and to an in-memory log capped
 * near 100 KB, which the debug reports send to the server.
 */
package com.callenor.streamer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Lv extends Application implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "Callenor-core";
    /**
     * Always false, because the two literals differ, so every DEBUG ternary below takes its second
     * branch.
     */
    public static final Boolean DEBUG = "release".equals("debug");

    // json response
    public static JSONObject user;

    // urls
    public static String     domain =  (DEBUG) ? "www.callenor.com" : "callenor.com";
    public static String     proto  =  "https";
    public static String     port   =  (DEBUG) ? "" : "";
    public static String     uri    =  (proto + "://" + domain) + ((port != "80" && port != "" && port != "443") ? ":" + port : "");
    public static String     authBasic = (DEBUG) ? "" : "";

    // device def
    public static String     wsServerUri    = "";
    public static String     APP_NAME       = ((DEBUG) ? "Callenor-debug" : "Callenor.com");
    public static Context    mContext;
    public static boolean    wwwCleanCache  = false;

    /**
     * Set only by activityState on a "created" event, so it points at the most recently created
     * activity; it is not cleared when that activity is destroyed.
     */
    public static LvActivity mActivity;   // current active activity
    public static String session = "";    // current session
    public static String token   = "";    // current token csrf
    public static Boolean auth   = false; // is authorized
    public static String login   = ""; // current login
    public static JSONObject stream = null; // current stream
    public static String     streamServer  = "";
    public static Ws         ws = null;
    public static Chat       chat = null;
    public static ChatDaemon DaemonChat = null;
    public static String     daemonAlias = "";

    // note
    public static String arch         = System.getProperty("os.arch");  // "armv7l"...
    public static String androidVer   = android.os.Build.VERSION.RELEASE; // like "4.4.3"
    /**
     * Filled once in onCreate, so it stays empty until the Application has been created.
     */
    public static String abi          = ""; // abis supported as array, separate by space
    public static String manufacturer = android.os.Build.MANUFACTURER;  // "samsung"
    public static String model        = android.os.Build.MODEL;         // "GT-N1000"
    public static String appVersion   = "unknown";
    public static String userAgent    = "";
    /**
     * Grows with every logcat line collected by consoleDebug and is sent in each debug report.
     */
    public static String outputDebug  = "";
    /**
     * Appended to by log until it passes 100 * 1024 characters; after that, new messages go only
     * to logcat.
     */
    public static String lvLogData    = "";

    static SharedPreferences lvSharedPreferences;
    static SharedPreferences.Editor settingsEditor;
    private static String APP_PREFERENCES = "callenor_settings";
    /**
     * Handlers are only appended here, through addUncaughtExceptionHandler.
     */
    public static ArrayList<Thread.UncaughtExceptionHandler> uncaughtExceptionHandlers = new ArrayList<Thread.UncaughtExceptionHandler>();
    public static Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = null; // Android's own, it ends the process

    public static Activity mActivityOld;
    /**
     * Read from preferences in onCreate; initUser refreshes the login, and logout blanks the
     * stored password but not the login.
     */
    public static String  loginSaved = null;
    public static String  passSaved  = null;

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getApplicationContext();

        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            Date lastUpdate = new Date(info.lastUpdateTime);
            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
            // Gives the version name, a comma and the day.month.year of the last install or
            // update.
            Lv.appVersion = info.versionName + ", " + df.format(lastUpdate);
            Lv.userAgent = "Android app: " + Lv.arch + " " + Lv.manufacturer + " " + Lv.model + ", app ver " + Lv.appVersion;
            log("VER: " + Lv.appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, appVersion stays "unknown" and userAgent stays empty.
            error(e.toString());
        }

        // This must run before getSetting below and before any putSetting call, because both use
        // these static fields and would fail while they are still null.
        lvSharedPreferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        settingsEditor = lvSharedPreferences.edit();

        loginSaved = getSetting("login");
        passSaved  = getSetting("pass");

        // taken before any activity puts its handler in its place
        defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        // hook for activity debug state
        registerActivityLifecycleCallbacks(this);

        // abi
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Each ABI is followed by a space, so the joined string ends with a trailing space.
            for (int i=0;i<Build.SUPPORTED_ABIS.length;i++) {
                Lv.abi += Build.SUPPORTED_ABIS[i] + " ";
            }
        } else {
            Lv.abi = Build.CPU_ABI;
        }

        log("Application create");
        log("Debug mode: " + (DEBUG ? "ON" : "OFF"));
        log("Android ver: " + Lv.androidVer);
        log("Arch: " + Lv.arch);
        log("ABI: " + Lv.abi);
    }

    /**
     * Reads logcat on a background thread and hands each line to onProgressUpdate, which runs on
     * the UI thread and appends it to outputDebug. The loop runs until the logcat stream ends, and
     * lines containing "dalvikvm" are dropped.
     */
    static void consoleDebug()
    {
        try {
            new AsyncTask<Void, String, Void>(){
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        Process process = Runtime.getRuntime().exec("logcat");
                        BufferedReader bufferedReader = new BufferedReader(
                                new InputStreamReader(process.getInputStream()));

                        String line = "";
                        while ((line = bufferedReader.readLine()) != null) {
                            if (!line.contains("dalvikvm")) {
                                publishProgress(line);
                            }
                        }
                    }catch (IOException e) {
                        // ok
                    }
                    return null;
                }

                @Override
                protected void onProgressUpdate(String... values) {
                    Lv.outputDebug += values[0] + "\n";
                }
            }.execute();

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ACTIVITIES STATE
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activityState(activity,"created");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activityState(activity,"started");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        activityState(activity,"resumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        activityState(activity,"paused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        activityState(activity,"stopped");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        activityState(activity,"saveInstance");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activityState(activity,"destroyed");
    }

    /**
     * Logs every lifecycle event. Only "created" changes mActivity, and the cast means every
     * activity in the app must be an LvActivity or this throws ClassCastException.
     */
    static void activityState(Activity activity, String type)
    {
        log("Activity " + activity.toString()+": "+type);
        if (type == "created") {
            Lv.mActivity = (LvActivity) activity;
        }
    }

    // add uncaught exception handler
    public static void addUncaughtExceptionHandler(Thread.UncaughtExceptionHandler handler)
    {
        log("UncaughtExceptionHandler added");
        uncaughtExceptionHandlers.add(handler);
    }

    // send debug report
    static void sendDebug(String data) {
        // The size reported is data.length(), which counts characters, not encoded bytes.
        log("Send debug: " + data.length() + " bytes" );
        // Success shows a message-style alert and failure shows an error alert, and both go to
        // mActivity, so nothing is shown when mActivity is null.
        Api api = new Api();
        api.setActivity(mActivity);
        api.set("mess", data);
        api.exec("debug", new Api.ApiResult() {
            @Override
            public void success(JSONObject response) {
                Lv.alert("Спасибо!", "ok");
            }

            @Override
            public void error(String message) {
                Lv.alert("Ошибка отправки отчета: " + message);
            }
        });
    }


    /**
     * Builds the throwable's message and stack frames, one per line, and puts the device and log
     * dump from getDebugData in front of them.
     */
    static void sendDebug(Throwable e)
    {
        String mess = "";
        mess += "Message:\n" + e.getMessage() + "\n\n";
        mess += "Stack:\n";
        StackTraceElement[] stackTrace = e.getStackTrace();
        for (int i=0; i < stackTrace.length; i++) {
            mess += stackTrace[i].toString() + "\n";
        }
        mess += "\n";
        sendDebug(getDebugData() + mess);
    }

    static String getDebugData()
    {
        // Lists the device fields, then the logcat capture and the in-memory log, in that order.
        String mess = "";
        mess += "ARCH: " + Lv.arch + "\n";
        mess += "ABI: " + Lv.abi + "\n";
        mess += "ANDROID VER: " + Lv.androidVer + "\n";
        mess += "MANUF: " + Lv.manufacturer + "\n";
        mess += "MODEL: " + Lv.model + "\n";
        mess += "DEBUGS:\n" + Lv.outputDebug + "\n\nLOGS:\n" + Lv.lvLogData + "\n";
        return mess;
    }

    // send current state info
    static void sendDebugAll() {
        sendDebug(getDebugData());
    }

    // check connection
    public static Boolean isConnected(){
        // Returns true only when an active network exists and reports that it is connected; no
        // active network gives false.
        Boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        if (active != null) {
            if (active.isConnected()) result = true;
        }
        return result;
    }

    // alert
    public static void alert(String mess, Activity activity)
    {
        alert(mess, activity, "alert");
    }
    /**
     * Any type other than "alert" gives the message title and the info icon. The check on
     * isFinishing avoids showing a dialog on an activity that is closing, and the close button
     * only dismisses it.
     */
    public static void alert(String mess, Activity activity, String type)
    {
        if(activity != null && !activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle((type == "alert") ? "Ошибка" : "Сообщение")
                    .setMessage(mess)
                    .setIcon((type == "alert") ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info);
            builder.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }
    }
    /**
     * These overloads use mActivity and show nothing when it is null.
     */
    public static void alert(String mess)
    {
        Activity activity = Lv.mActivity;
        if (activity != null) {
            alert(mess, activity, "alert");
        }
    }
    public static void alert(String mess, String type)
    {
        Activity activity = Lv.mActivity;
        if (activity != null) {
            alert(mess, activity,type);
        }
    }

    /**
     * Copies each map entry into the intent as a string extra, finishes the current activity and
     * then starts the target from it. Nothing happens when mActivity is null.
     */
    static void startActivity(Class activity, Map<String, String> data)
    {
        Activity mActivity = Lv.mActivity;
        if (mActivity != null) {
            Intent intent = new Intent(mActivity, activity);
            if (data != null && !data.isEmpty()) {
                Iterator it = data.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry)it.next();
                    intent.putExtra((String)pair.getKey(), (String)pair.getValue());
                }
            }
            Lv.mActivity.finish();
            Lv.mActivity.startActivity(intent);
        }
    }
    static void startActivity(Class activity, String key, String value)
    {
        Map<String, String> data = new HashMap<String, String>();
        // The pair is added only when both key and value are non-null and non-empty, so the
        // no-extras overload below, which passes "" and "", starts the target with an empty map.
        if (key != null && value != null && !key.isEmpty() && !value.isEmpty()) {
            data.put(key, value);
        }
        startActivity(activity, data);
    }

    static void startActivity(Class activity)
    {
        startActivity(activity, "","");
    }

    // save settings to preferences base
    public static void putSetting(String key, String value)
    {
        // commit writes to disk synchronously on the calling thread.
        settingsEditor.putString(key, value);
        settingsEditor.commit();
    }

    public static String getSetting(String key)
    {
        // Returns null when the key has never been saved.
        return lvSharedPreferences.getString(key, null);
    }

    /**
     * Marks the session as authorized and saves the user's login and pass; optString yields "" for
     * a missing key, so "" is saved in that case.
     */
    public static void initUser(JSONObject jsonObjectUser)
    {
        user = jsonObjectUser;
        auth = true;
        String newlogin = user.optString("login");
        String newpass = user.optString("pass");
        putSetting("login", newlogin);
        putSetting("pass",  newpass);
        loginSaved = newlogin;
    }

    public static void initDaemon()
    {
        // Creates the daemon chat only once per alias set, while no daemon exists. Each call to
        // getWs builds a new socket, which may be null if the socket address is empty or invalid.
        if (!Lv.daemonAlias.isEmpty() && Lv.DaemonChat == null) {
            Lv.DaemonChat = new ChatDaemon(Lv.getWs(), Lv.daemonAlias);
        }
    }

    public static void closeDaemon()
    {
        // Setting the field to null after leave lets a later initDaemon create a new daemon.
        if (Lv.DaemonChat != null) {
            Lv.DaemonChat.leave();
            Lv.DaemonChat = null;
        }
    }

    // API commands
    public static void auth(String login, String pass, final OnRequest h) {
        auth(login, pass, false, h);
    }
    /**
     * forcelogin adds the request field "c" = "1". The API call runs with mActivity and a progress
     * title.
     */
    public static void auth(String login, String pass, Boolean forcelogin, final OnRequest h) {
        Api api = new Api();
        api.set("login", login);
        api.set("pass", pass);
        if (forcelogin) {
            api.set("c", "1");
        }
        api.setActivity(mActivity);
        api.title("Авторизация...");
        api.exec("auth", new Api.ApiResult() {
            @Override
            public void success(JSONObject response) {
                log("auth success");
                // refresh
                Lv.wsServerUri = response.optString("ws_uri");
                Lv.session = response.optString("session");
                Lv.token = response.optString("token");
                Lv.daemonAlias = response.optString("daemonAlias");
                // The user record is read only when both login and pass are non-empty. A call with
                // empty credentials still reports success and leaves auth unchanged.
                if (login != null && pass != null && login.length() > 0 && pass.length() > 0) {
                    JSONObject u = response.optJSONObject("user");
                    if (u != null) {
                        log("user success");
                        initUser(u);
                    } else {
                        log("user auth error");
                        // Non-empty credentials with no user object in the reply clear auth, but
                        // h.success is still called, so callers must check isAuth.
                        auth = false;
                    }
                }
                h.success();
            }

            @Override
            public void error(String message) {
                log("auth fail");
                h.error(message);
            }
        });
    }

    public static void logout(final OnRequest h)
    {
        Api api = new Api();
        api.setActivity(mActivity);
        api.title("Выход...");
        api.exec("logout", new Api.ApiResult() {
            @Override
            public void success(JSONObject response) {
                // Only the saved password is blanked, so loginSaved and the stored login stay
                // filled for the next login form.
                Lv.auth = false;
                Lv.putSetting("pass", "");
                Lv.closeDaemon();
                h.success();
            }

            @Override
            public void error(String message) {
                h.error(message);
            }
        });
    }

    public static void stream(final OnRequest h)
    {
        Api api = new Api();
        api.setActivity(mActivity);
        api.title("Загружаю трансляцию...");
        api.set("server", Lv.streamServer);
        api.exec("stream", new Api.ApiResult() {
            @Override
            public void success(JSONObject response) {
                // A null reply is stored as well, replacing any earlier stream, before the null
                // check sends an error.
                Lv.stream = response;
                if (Lv.stream != null) {
                    h.success();
                } else {
                    h.error("Ошибка получения информации о трансляции");
                }
            }

            @Override
            public void error(String message) {
                h.error(message);
            }
        });
    }

    public static void player(String stream_alias, final OnRequestJson h)
    {
        Api api = new Api();
        api.setActivity(mActivity);
        api.set("stream_alias", stream_alias);
        api.title("Загружаю трансляцию...");
        api.exec("player", new Api.ApiResult() {
            @Override
            public void success(JSONObject response) {
                if (response != null) {
                    h.success(response);
                } else {
                    h.error("Данные не получены");
                }
            }

            @Override
            public void error(String message) {
                h.error(message);
            }
        });
    }

    /**
     * Builds a new Ws on every call and replaces Lv.ws, so a caller keeps only the socket it was
     * given. It returns null, after logging an error, for an empty or malformed address.
     */
    public static Ws getWs() {
        try {
           if (Lv.wsServerUri.length() > 0) {
               URI uri = new URI(Lv.wsServerUri);
               Lv.ws = new Ws(uri);
               Lv.ws.setListener(new Ws.OnEvent() {
                   @Override
                   public void onState(int state, String message) {
                       // connection state changes are not handled globally
                       if (state == Ws.STATE_OPENED) {
                       } else if (state == Ws.STATE_CLOSED) {
                       } else if (state == Ws.STATE_ERROR) {
                       }
                   }

                   @Override
                   public void onMessage(JSONObject data) {
                   }
               });
               return ws;
           } else {
               Lv.error("Empty ws url");
           }

        } catch (URISyntaxException e) {
            Lv.error(e.getMessage());
        }
        return null;
    }

    // create dialog
    public static AlertDialog dialog(String title) {
        // Builds the dialog on mActivity without showing it; the caller must call show.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle(title);
        builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return builder.create();
    }

    // global test
    public static Boolean test(String str, String reg) {
        // matches needs the whole string to fit the pattern, without regard to case. For example,
        // test("ABC", "[a-c]+") is true but test("abcd", "b") is false.
        Pattern p = Pattern.compile(reg, Pattern.CASE_INSENSITIVE);

        Matcher m = p.matcher(str);
        return m.matches();
    }

    public static boolean isAuth() {
        return auth;
    }

    public static void log(Object o, String type)
    {
        // Type "" writes a debug line. "error" and "info" write at their own levels and add a
        // prefix to the stored copy. Any other type goes to no logcat level, but its text is still
        // stored without a prefix.
        String messLVLog = String.valueOf(o);
        if (type == "") {
            Log.d(TAG, messLVLog);
        } else if (type == "error") {
            Log.e(TAG, messLVLog);
            messLVLog = "ERROR: " + messLVLog;
        } else if (type == "info") {
            Log.i(TAG, messLVLog);
            messLVLog = "INFO: " + messLVLog;
        }
        // init log
        if (type == "error") {
            /*
                ../../app/src/main/java/com/callenor/streamer/Ws.java, Ws.connect:51
             */
            messLVLog += "\n\tTraces:\n";
            // Each matching frame is written to logcat and also added to the stored message.
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            for (int i = 0; i < stackTrace.length; i++) {
               StackTraceElement el = stackTrace[i];
               String fullPathToFileName = el.getFileName();
               String fullPathToClass    = el.getClassName();
               String methodName         = el.getMethodName();
               String shortClassName     = fullPathToClass.replace("com.callenor.streamer" + ".", "");
               String showTrace = (shortClassName + "." + methodName + ":" + el.getLineNumber());
               String showStack = fullPathToFileName + ", " + showTrace;
                // skip frames of Lv's own logging methods
               if ((fullPathToClass).contains("com.callenor.streamer") &&
                   (!shortClassName.contains("Lv") || (!methodName.contains("log") && !methodName.contains("error") && !methodName.contains("i")))
                   ) {
                    Log.e(TAG, "\t\t\t" + showStack);
                   messLVLog += "\t" + showStack + "\n";
                }
            }
        }
        // log
        if (Lv.lvLogData.length() < 100 * 1024) {
            Lv.lvLogData += messLVLog + "\n";
        }
    }

    public static void log(Object o) {
        log(o, "");
    }

    public static void error(Object o) {
        log(o, "error");
    }

    public static void i(Object o) {
        log(o, "info");
    }

    // listeners
    interface OnRequest {
        /**
         * Callbacks for API calls that only report success or an error message.
         */
        void success();
        void error(String message);
    }
    /**
     * Like OnRequest, but success also passes the parsed JSON reply.
     */
    interface OnRequestJson {
        void success(JSONObject data);
        void error(String message);
    }

    /**
     * Scales by the screen density and rounds; at density 2.0, 16 dp gives 32 px. It needs
     * mContext, which is set in onCreate.
     */
    static int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics()));
    }
}

/*
 * Buffers app analytics events in memory and hands them to an uploader in encrypted batches. init
 * must run first: it creates the buffer, cipher and uploader, fills the shared DeviceInfo store
 * and, on a background thread, records an appStart event. Every event goes through track, which
 * fills empty device fields, updates DeviceInfo on login, wraps the JSON in a PropertiesEvent and
 * appends it to pending. pending is flushed when it reaches 100 entries, every 60 seconds while
 * the workers run, and when the workers stop. Lifecycle callbacks start and stop those workers.
 */
package app.analytics;

import app.analytics.config.DeviceInfo;
import app.analytics.event.PropertiesEvent;
import app.upload.net.CryptoHelper;
import app.upload.task.TaskQueue;
import app.upload.task.Uploader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责收集应用生命周期事件并批量上报。
 */
public class AnalyticsManager {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static AnalyticsManager instance = null;

    /**
     * Non-null only between startWorkers and stopWorkers; it runs the 60-second periodic flush.
     */
    private ScheduledExecutorService scheduler;  //  ScheduledExecutorService 可安排给定的延迟后运行或定期执行的命令。
    /**
     * Also serves as the running flag: flushIfRunning only flushes when this is non-null.
     */
    private TaskQueue taskQueue; //任务队列
    private CryptoHelper cipher; // 加密
    private Uploader uploader; // 数据上传单例
    /**
     * Events waiting to be batched; replaced with a new empty array after each flush, and null
     * until init runs.
     */
    private JSONArray pending;  //暂缓处理

    /**
     * Guarded by the instance lock that track also holds, so the periodic task cannot flush while
     * an event is being appended. An empty buffer is skipped, so no empty batch is queued;
     * otherwise the whole array is serialized, turned into one upload task by the cipher and
     * enqueued, then replaced.
     */
    private synchronized void flush() {
        if (pending.length() > 0) {
            uploader.enqueue(cipher.buildUploadTask(pending.toString()));
            pending = new JSONArray();
        }
    }

    /**
     * 初始化的时候创建
     */
    private static Handler mainHandler;

    private AnalyticsManager() {
    }

    /**
     * Null until init has run.
     */
    public static Handler getHandler() {
        return mainHandler;
    }

    public static AnalyticsManager getInstance() {
        if (instance == null)
            instance = new AnalyticsManager();
        return instance;
    }

    /**
     * 组装公共事件
     */
    @NonNull
    private JSONObject buildBaseEvent(String event) throws JSONException {
        JSONObject json = new JSONObject();
        // event and mainEvent carry the same name; mainEvent is what track checks for login and
        // what PropertiesEvent uses as the envelope name, so it must be present.
        json.put("event", event);
        json.put("mainEvent", event);
        // Values are read from DeviceInfo at call time, so fields still unset then are sent as
        // their defaults, such as an empty deviceID.
        json.put("deviceID", DeviceInfo.getDeviceId());
        json.put("deviceType", DeviceInfo.getDeviceType());
        json.put("os", DeviceInfo.getOsName());
        json.put("networkType", DeviceInfo.getNetworkType());
        json.put("appVersion", DeviceInfo.getAppVersion());

        // Campaign fields are always empty and message is always success for events built here.
        json.put("adChannel", "");
        json.put("campaignGroupId", "");
        json.put("campaignGroupName", "");
        json.put("message", "success");

        return json;
    }

    /**
     * Must be called before track or any flush, since it creates pending, cipher and uploader.
     */
    public void init(Context context) {
        cipher = CryptoHelper.getInstance(context);
        uploader = Uploader.getInstance();
        pending = new JSONArray();

        // 创建主线程Handler
        mainHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(@NonNull
                                      Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 10086:  //上送信息&数据
                        AnalyticsManager.this.uploader.enqueue(cipher.buildUploadTask(msg.obj.toString()));
                        break;
                    default:
                        break;
                }
            }
        };

        //基础环境信息
        // App版本
        try {
            // If the lookup fails, appVersion keeps its previous value, which is empty by default.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            DeviceInfo.setAppVersion(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // 设备品牌-型号
        DeviceInfo.setDeviceType(Build.BRAND + "-" + Build.MODEL);
        // 在子线程中获取设备标识，并上报appStart事件
        new Thread(new Runnable() {
            @Override
            @SuppressLint("HardwareIds")
            public void run() {
                // 设备号id、序列号
                DeviceInfo.setDeviceId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                DeviceInfo.setSerialNo(Build.SERIAL);

                // App安装的唯一标识
                SharedPreferences sp = context.getSharedPreferences("Y1ANALYSIS", Context.MODE_PRIVATE);
                String uuid = sp.getString("Y1_UUID", "");

                // Generated once per install and persisted, so later launches reuse the same
                // value; apply writes to disk asynchronously.
                if (uuid.isEmpty()) {
                    SharedPreferences.Editor editor = sp.edit();
                    uuid = String.valueOf(UUID.randomUUID());
                    editor.putString("Y1_UUID", uuid);
                    editor.apply();
                }
                DeviceInfo.setUuid(uuid);

                int googleServicesAvailable = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context);
                // Without Play Services, or if the lookup throws, adId keeps its previous value,
                // which is empty by default.
                if (googleServicesAvailable == ConnectionResult.SUCCESS) {
                    try {
                        DeviceInfo.setAdId(AdvertisingIdClient.getAdvertisingIdInfo(context).getId());
                    } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    JSONObject json = buildBaseEvent("appStart");
                    track(json.toString());  //追踪事件
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        DeviceInfo.setSdkVersion(Build.VERSION.SDK_INT);
        DeviceInfo.setPackageName(context.getPackageName());
        DeviceInfo.setTimezone(TimeZone.getDefault().getID());
        // 事件时间
        DeviceInfo.setEventTime(String.valueOf(System.currentTimeMillis()));
        // 网络类型
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // Only wifi and mobile are mapped. Other connection types, or no active network, leave
        // networkType at its previous value, which is unknown by default.
        if (networkInfo != null && networkInfo.isAvailable()) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    DeviceInfo.setNetworkType("wifi");
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    DeviceInfo.setNetworkType("mobile");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Records appExit and flushes only if the workers are running; the workers themselves keep
     * running.
     */
    public void onAppExit() {
        try {
            JSONObject json = buildBaseEvent("appExit");
            track(json.toString());
            flushIfRunning();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onAppResume() {
        startWorkers();
    }

    /**
     * Records appExit and then stops the workers, and the stop step flushes the batch that now
     * holds that event.
     */
    public void onAppClose() {
        try {
            JSONObject json = buildBaseEvent("appExit");
            track(json.toString());
            stopWorkers();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 追踪事件
    public synchronized void track(String rawJson) {
        // Input must be a JSON object string with a mainEvent field. Without that field
        // PropertiesEvent throws, malformed input also ends in the catch, and in both cases the
        // event is dropped with only a stack trace. Requires init to have run, since pending is
        // created there.
        try {
            JSONObject jsonObject = new JSONObject(rawJson);
            // 针对登录完成后，初始化数据
            if (jsonObject.has("mainEvent") && jsonObject.getString("mainEvent").equals("login_app") ){
                // userId
                if (jsonObject.has("userUID") && !jsonObject.getString("userUID").isEmpty())
                    DeviceInfo.setUserId(jsonObject.getString("userUID"));
                // 手机号码
                if (jsonObject.has("phoneNumber") && !jsonObject.getString("phoneNumber").isEmpty())
                    DeviceInfo.setPhoneNumber(jsonObject.getString("phoneNumber"));
                // nickName
                if (jsonObject.has("nickname") && !jsonObject.getString("nickname").isEmpty())
                    DeviceInfo.setNickname(jsonObject.getString("nickname"));
                // channel
                if (jsonObject.has("channel") && !jsonObject.getString("channel").isEmpty())
                    DeviceInfo.setChannel(jsonObject.getString("channel"));
                // actionTime
                if (jsonObject.has("actionTime") && !jsonObject.getString("actionTime").isEmpty())
                    DeviceInfo.setTimestamp(jsonObject.getString("actionTime"));
                // platform
                if (jsonObject.has("platform") && !jsonObject.getString("platform").isEmpty())
                    DeviceInfo.setPlatform(jsonObject.getString("platform"));
                // osType
                if (jsonObject.has("osType") && !jsonObject.getString("osType").isEmpty())
                    DeviceInfo.setOsName(jsonObject.getString("osType"));
                // appId
                if (jsonObject.has("appId") && !jsonObject.getString("appId").isEmpty())
                    DeviceInfo.setAppId(jsonObject.getString("appId"));
                // source
                if (jsonObject.has("source") && !jsonObject.getString("source").isEmpty())
                    DeviceInfo.setSource(jsonObject.getString("source"));
            }

            // 如果外部有传递 time 字段，则使用该自定义值
            if (jsonObject.has("time") && !jsonObject.getString("time").isEmpty())
                DeviceInfo.setTimestamp(jsonObject.getString("time"));

            // 如果传入的系统固定字段为空，则此处填充为默认值
            if (jsonObject.has("os") && jsonObject.getString("os").isEmpty())
                jsonObject.put("os", DeviceInfo.getOsName());
            // Only keys already present with an empty value are filled; absent keys are not added.
            // For example, {"mainEvent":"click","deviceID":""} gets the stored device ID, while
            // {"mainEvent":"click"} gains no deviceID key.
            if (jsonObject.has("deviceID") && jsonObject.getString("deviceID").isEmpty())
                jsonObject.put("deviceID", DeviceInfo.getDeviceId());
            if (jsonObject.has("deviceType") && jsonObject.getString("deviceType").isEmpty())
                jsonObject.put("deviceType", DeviceInfo.getDeviceType());

            if (jsonObject.has("appVersion") && jsonObject.getString("appVersion").isEmpty())
                jsonObject.put("appVersion", DeviceInfo.getAppVersion());
            if (jsonObject.has("networkType") && jsonObject.getString("networkType").isEmpty())
                jsonObject.put("networkType", DeviceInfo.getNetworkType());
            // Filled from the number stored by an earlier login event, empty if none.
            if (jsonObject.has("phoneNumber") && jsonObject.getString("phoneNumber").isEmpty())
                jsonObject.put("phoneNumber", DeviceInfo.getPhoneNumber());

            // 封装为一个完整的json对象
            PropertiesEvent event = new PropertiesEvent(jsonObject);
            // The time field, and actionTime on login, were written to DeviceInfo above rather
            // than into this event. The envelope reads the timestamp from there, so a time passed
            // once is reused by later events that give none.
            pending.put(event.toJson());

            // 累计达到100条时上报
            if (pending.length() >= 100) {
                // When the 100th event is appended, the flush runs inside this same synchronized
                // call; the lock is reentrant, so flush proceeds at once on this thread.
                flush();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * While the workers are stopped, events stay in pending until a later flush.
     */
    public void flushIfRunning() {
        if (taskQueue != null) {
            flush();
        }
    }

    public void setActive(boolean active) {
        if (active) {
            startWorkers();
        } else {
            stopWorkers();
        }
    }

    /**
     * Each worker is created only when its field is null, so repeated resume or setActive(true)
     * calls do not start extra threads.
     */
    public void startWorkers() {
        if (taskQueue == null) {
            taskQueue = new TaskQueue();
            Thread t = new Thread(taskQueue, "THREAD_TASK_QUEUE");
            t.start();
        }

        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            // The first flush comes 60 seconds after start, then every 60 seconds on the scheduler
            // thread.
            scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    flush();
                }
            }, 60, 60, TimeUnit.SECONDS);
        }
    }

    /**
     * Flushes before stopping the queue, so buffered events are handed to the uploader first. The
     * fields are nulled so startWorkers can create new workers later.
     */
    public void stopWorkers() {
        if (taskQueue != null) {
            flush();
            taskQueue.stop();
            taskQueue = null;
        }
        if (scheduler != null) {
            // shutdown lets a flush that is already running finish but cancels further periodic
            // runs.
            scheduler.shutdown();
            scheduler = null;
        }
    }

}

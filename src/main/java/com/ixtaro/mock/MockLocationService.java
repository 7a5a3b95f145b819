/*
 * Runs as a foreground service that owns the process-wide LocationProvider engine and feeds it
 * either a fixed manual point or a route. The static helpers startTask, startManual and stop build
 * intents for this service. onStartCommand wraps each non-stop intent in a CommandTask on the
 * controller's executor, and handleCommand builds the engine on first use and applies a start
 * intent to it. instance, engine and running are static volatile fields so other components can
 * read them; onCreate sets instance and enters the foreground, and onDestroy stops the controller,
 * tears down the engine and clears those fields.
 */
package com.ixtaro.mock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.widget.Toast;

import cn.ixtaro.run.FloatingControlService;
import cn.ixtaro.run.RouteRunActivity;

import java.util.ArrayList;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import core.AppPrefs;
import core.CommandTask;
import core.FixListener;
import core.LocationDatabase;
import core.LocationProvider;
import core.MockController;
import core.NotificationHelper;
import core.RoutePlayer;
import core.RouteStore;
import core.ShutdownTask;
import core.TickClock;
import core.Views;
import core.WorkerPool;

/**
 * 模拟定位前台服务：持有唯一的 {@link LocationProvider}，
 * 手动定点与路线模拟都在其中执行。
 */
public final class MockLocationService extends Service {

    private static final String ACTION_START = "com.ixtaro.mock.START";
    private static final String ACTION_ROUTE = "com.ixtaro.mock.ROUTE";
    private static final String ACTION_STOP = "com.ixtaro.mock.STOP";
    private static final String EXTRA_ADOPT_TASK = "adopt_task";
    private static final String EXTRA_LNG = "LNG_VALUE";
    private static final String EXTRA_LAT = "LAT_VALUE";
    private static final String ROUTE_TASK_LAST_POINT_JSON = "last_point_json";
    private static final String NOTIFY_CHANNEL = "ixtaro_location";
    private static final String NOTIFY_CHANNEL_NAME = "ixtaro_location";
    private static final int NOTIFY_ID = 1;

    /** 当前服务实例。 */
    public static volatile MockLocationService instance;
    /** 进程内唯一的模拟引擎。 */
    public static volatile LocationProvider engine;
    /** 模拟引擎是否已就绪。 */
    public static volatile boolean running;

    public WorkerPool pool;
    public final MockController controller = new MockController(this);

    /** 启动前台服务并接管一条任务：MANUAL 为手动定点，其余为路线。 */
    public static void startTask(Context context, JSONObject task) {
        // MANUAL tasks become a START intent carrying one point. Any other mode, including a
        // missing one, becomes a ROUTE intent that carries only the task JSON.
        if ("MANUAL".equals(task.optString("mode"))) {
            JSONArray points = task.optJSONArray("points");
            // The default point is the last entry of points. With an empty array the index is -1,
            // and optJSONArray returns null.
            JSONArray point = points == null ? null : points.optJSONArray(points.length() - 1);
            try {
                // A non-empty last_point_json overrides that default; if it fails to parse, the
                // earlier point is kept.
                String lastRead = task.optString(ROUTE_TASK_LAST_POINT_JSON, "");
                if (!lastRead.isEmpty()) point = new JSONArray(lastRead);
            } catch (JSONException ignored) {
            }
            Intent intent = new Intent(context, MockLocationService.class)
                    .setAction(ACTION_START)
                    .putExtra(EXTRA_ADOPT_TASK, task.toString());
            // Without a point no coordinates are attached, so handleCommand falls back to its
            // default longitude and latitude.
            if (point != null) {
                intent.putExtra(EXTRA_LNG, point.optDouble(0)).putExtra(EXTRA_LAT, point.optDouble(1));
            }
            context.startForegroundService(intent);
        } else {
            context.startForegroundService(new Intent(context, MockLocationService.class)
                    .setAction(ACTION_ROUTE)
                    .putExtra(EXTRA_ADOPT_TASK, task.toString()));
        }
    }

    /** 启动前台服务并注入一个手动定点；启动失败时提示。 */
    public static void startManual(Context context, double lng, double lat, double alt) {
        // A START intent with the point's coordinates plus an ALT_VALUE altitude extra.
        Intent intent = new Intent(context, MockLocationService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_LNG, lng);
        intent.putExtra(EXTRA_LAT, lat);
        intent.putExtra("ALT_VALUE", alt);
        try {
            context.startForegroundService(intent);
        } catch (RuntimeException e) {
            Toast.makeText(context, "启动服务失败，请在前台检查定位权限后重试", Toast.LENGTH_LONG).show();
        }
    }

    /** 停止后台服务 */
    public static void stop(Context context) {
        MockLocationService inst = instance;
        if (inst != null) {
            // resumable is set false on the live controller before stopService is called, so it is
            // already false when onDestroy runs for that instance.
            inst.controller.resumable = false;
        }
        try {
            context.stopService(new Intent(context, MockLocationService.class));
        } catch (Throwable ignored) {
        }
    }

    /** 处理一条启动指令：首次调用时创建模拟引擎，随后按 action 载入路线或设置手动定点。 */
    public final void handleCommand(Intent intent) {
        // Setup runs only while the static engine is null, so the first command builds it and
        // later commands reuse it until onDestroy clears it.
        if (engine == null) {
            pool = new WorkerPool();
            RouteStore store = new RouteStore(this);
            // The store gets the controller before the engine is built on top of it.
            store.controller = controller;
            engine = new LocationProvider(store, new TickClock(0), pool);
            engine.fixListener = new FixListener(controller);
            LocationProvider provider = engine;
            // Each provider name is removed before its add call, network first and then gps.
            provider.removeProvider("network");
            provider.addNetworkProvider();
            provider.removeProvider("gps");
            provider.addGpsProvider();
            // The clock is enabled and started and the first schedule is issued before running is
            // set true.
            provider.clock.enabled = true;
            provider.clock.start();
            provider.schedule();
            running = true;
            // The floating control service starts only when overlay permission is granted, and a
            // failure to start it is ignored.
            if (Settings.canDrawOverlays(this)) {
                try {
                    startForegroundService(new Intent(this, FloatingControlService.class));
                } catch (Exception ignored) {
                }
            }
        }
        if (ACTION_ROUTE.equals(intent.getAction())) {
            LocationProvider provider = engine;
            ArrayList<double[]> points = LocationDatabase.parsePoints(intent.getStringExtra("points_json"));
            double speed = intent.getDoubleExtra("route_speed", 3.8);
            int loops = intent.getIntExtra("route_loops", 10);
            boolean floating = intent.getBooleanExtra("route_float", false);
            // With an empty point list the player is not restarted and the clock is not activated,
            // but the seek below still runs.
            if (!points.isEmpty()) {
                provider.player.start(points, speed, loops, floating);
                provider.clock.setActive(true);
            }
            // resume_meters defaults to 0.0.
            provider.player.seekTo(intent.getDoubleExtra("resume_meters", 0.0));
        } else {
            LocationProvider provider = engine;
            // Without coordinate extras the point defaults to the same coordinates as
            // DiagActivity's known input point. Altitude falls back to setting_altitude, then to
            // 55.0.
            double lng = intent.getDoubleExtra(EXTRA_LNG, 117.027707);
            double lat = intent.getDoubleExtra(EXTRA_LAT, 36.667662);
            double alt = intent.getDoubleExtra("ALT_VALUE", AppPrefs.getDouble("setting_altitude", 55.0));
            RoutePlayer player = provider.player;
            // Clearing finished and overwriting the position makes the player hold this fixed
            // point.
            player.finished = false;
            player.longitude = lng;
            player.latitude = lat;
            player.altitude = alt;
            Future pending = provider.pendingTask;
            if (pending != null) {
                // cancel(false) does not interrupt a task that is already running but stops a
                // queued one before schedule starts a new cycle.
                pending.cancel(false);
            }
            provider.schedule();
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // The service is start-only, so binding returns null.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
        // 通知渠道
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.createNotificationChannel(new NotificationChannel(NOTIFY_CHANNEL,
                    NOTIFY_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW));
        }

        // Tapping the notification opens RouteRunActivity. The stop action sends ACTION_STOP back
        // to this service, and request codes 1 and 2 keep the two PendingIntents distinct.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1,
                new Intent(this, RouteRunActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stopIntent = PendingIntent.getService(this, 2,
                new Intent(this, MockLocationService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this, NOTIFY_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("小拾快跑 · 路线模拟")
                .setContentText("定位服务运行中，可通过悬浮窗控制")
                .setOngoing(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent)
                .addAction(new Notification.Action.Builder(null, "停止", stopIntent).build());
        // From API 34 the foreground start goes through NotificationHelper; earlier versions call
        // startForeground directly with NOTIFY_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationHelper.startForeground(this, builder.build());
        } else {
            startForeground(NOTIFY_ID, builder.build());
        }
        // 权限提醒
        if (!Views.hasMockLocationPermission(this)) {
            // The toast only warns; the service keeps running without the permission.
            Toast.makeText(this, "未获得模拟位置权限，注入会被系统拒绝",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A stop action stops the service without queuing anything on the controller.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Null intents and intents that arrive after the controller has stopped are dropped.
        // START_NOT_STICKY asks the system not to recreate the service after it is killed.
        if (intent != null && !controller.stopped) {
            controller.executor.execute(new CommandTask(controller, intent, 0));
        }
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        // running and instance are cleared first, so static readers stop seeing this service
        // before teardown starts.
        running = false;
        instance = null;
        // The stopped check keeps the controller teardown from repeating once it has run.
        if (!controller.stopped) {
            controller.stopped = true;
            controller.startTime = 0L;
            controller.handler.removeCallbacks(controller.pollRunnable);
            controller.handler.removeCallbacks(controller.refreshRunnable);
            JSONObject task = controller.task;
            if (task != null) {
                String taskId = task.optString("id");
                NotificationManager manager = controller.context.getSystemService(NotificationManager.class);
                // The per-task notification is cancelled with the task id as its tag, but only
                // when the id is non-empty.
                if (manager != null && taskId != null && !taskId.isEmpty()) {
                    manager.cancel(taskId, 821);
                }
            }
            // ShutdownTask is submitted before shutdown is called, so it is accepted.
            controller.executor.execute(new ShutdownTask(controller, 0));
            controller.executor.shutdown();
        }
        if (engine != null) {
            LocationProvider e = engine;
            // The engine is marked stopped and its pending task is cancelled and cleared before
            // the clock stops and both providers are removed. engine is nulled last, so a later
            // command rebuilds it.
            e.stopped = true;
            Future pending = e.pendingTask;
            if (pending != null) {
                pending.cancel(false);
                e.pendingTask = null;
            }
            e.clock.setActive(false);
            e.clock.stop();
            e.removeProvider("network");
            e.removeProvider("gps");
            e.executor.shutdownNow();
            engine = null;
        }
        pool = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

}

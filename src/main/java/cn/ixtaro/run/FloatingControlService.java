/*
 * The floating control: a foreground service that shows a small overlay window over other apps
 * with the simulation's state, 暂停/继续 (the engine clock's active switch) and 停止. The window is
 * removed when the service is destroyed.
 */
package cn.ixtaro.run;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtaro.mock.MockLocationService;

import core.LocationProvider;

/**
 * Owns the overlay views from onCreate until onDestroy; window is null once the overlay has been
 * removed, which keeps the removal to a single call.
 */
public final class FloatingControlService extends Service {
    public WindowManager windowManager;
    public LinearLayout window;
    public TextView statusText;
    public Button pauseButton;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // The channel is MockLocationService's, created before it starts this service.
        Notification notification = new Notification.Builder(this, "ixtaro_location")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("悬浮控制已开启")
                .setOngoing(true)
                .build();
        // Notification id 2 and the location service type make this a foreground service before
        // the overlay is added; setOngoing keeps the notification from being swiped away while the
        // service runs.
        startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);

        window = new LinearLayout(this);
        window.setOrientation(LinearLayout.VERTICAL);
        window.setBackgroundColor(0xe6183d32);
        window.setPadding(24, 16, 24, 16);
        statusText = new TextView(this);
        statusText.setTextColor(0xffffffff);
        statusText.setText("模拟运行中");
        window.addView(statusText);
        pauseButton = new Button(this);
        pauseButton.setText("暂停");
        // The button is kept in a field because togglePause relabels it on each press.
        pauseButton.setOnClickListener(view -> togglePause());
        window.addView(pauseButton);
        Button stopButton = new Button(this);
        stopButton.setText("停止");
        // Stops the simulation first, then this service; stopSelf leads to onDestroy, which takes
        // the overlay off the screen.
        stopButton.setOnClickListener(view -> {
            MockLocationService.stop(this);
            stopSelf();
        });
        window.addView(stopButton);

        // The overlay type draws above other apps and needs the overlay permission that the main
        // screen links to. FLAG_NOT_FOCUSABLE leaves keyboard focus with the app underneath while
        // the buttons still take touches, and TRANSLUCENT lets the 0xe6 alpha of the background
        // show.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Pins the panel to the top corner on the end side, which is the right edge in
        // left-to-right layouts.
        params.gravity = Gravity.TOP | Gravity.END;
        windowManager = getSystemService(WindowManager.class);
        windowManager.addView(window, params);
    }

    /** Pauses or resumes the engine's clock; without a running engine there is nothing to do. */
    public final void togglePause() {
        LocationProvider engine = MockLocationService.engine;
        if (engine == null) return;
        // pause is true when the clock is running now. Example: active is true, so
        // setActive(false) stops the clock, the status reads 已暂停 and the button offers 继续; the
        // next press reverses all three.
        boolean pause = engine.clock.active;
        engine.clock.setActive(!pause);
        statusText.setText(pause ? "已暂停" : "模拟运行中");
        pauseButton.setText(pause ? "继续" : "暂停");
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate this service on its own after killing it; only a new start
        // brings it back.
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        if (window != null) {
            windowManager.removeView(window);
            window = null;
        }
        super.onDestroy();
    }
}

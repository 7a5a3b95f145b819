/*
 * The last job on the controller's thread after the service is destroyed: forgets the saved task
 * unless it can still be continued, and stops the floating control.
 */
package core;

import android.content.Intent;

import cn.ixtaro.run.FloatingControlService;

public final class ShutdownTask implements Runnable {
    public final MockController controller;

    public ShutdownTask(MockController controller, int index) {
        this.controller = controller;
    }

    @Override
    public void run() {
        if (!controller.resumable) {
            AppPrefs.prefs.edit().remove("saved_task").apply();
        }
        controller.context.stopService(new Intent(controller.context, FloatingControlService.class));
    }
}

/*
 * Foreground start for API 34 and later, where a location service must name its type.
 */
package core;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class NotificationHelper {
    public static void startForeground(Service service, Notification notification) {
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}

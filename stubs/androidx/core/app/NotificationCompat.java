// Stand-in for androidx core's NotificationCompat (served only as an AAR): its Builder is the
// framework Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {

    public static class Builder extends Notification.Builder {

        /**
         * Framework constructor, API 26 and up; the compat one works on older levels.
         */
        public Builder(Context context, String channelId) {
            super(context, channelId);
        }

        public Builder(Context context) {
            super(context);
        }
    }
}

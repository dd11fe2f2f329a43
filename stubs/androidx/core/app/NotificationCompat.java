// Stand-in for androidx.core's NotificationCompat (not served here): the methods of its Builder and BigTextStyle
// that the app calls, building a real android.app.Notification.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder n;

        public Builder(Context context, String channelId) {
            // This constructor needs API 26, unlike the library's Builder, which also runs on
            // older versions and ignores the channel there.
            n = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) { n.setContentTitle(title); return this; }

        public Builder setTicker(CharSequence ticker) { n.setTicker(ticker); return this; }

        public Builder setContentText(CharSequence text) { n.setContentText(text); return this; }

        public Builder setSmallIcon(int icon) { n.setSmallIcon(icon); return this; }

        public Builder setContentIntent(PendingIntent intent) { n.setContentIntent(intent); return this; }

        public Builder setAutoCancel(boolean autoCancel) { n.setAutoCancel(autoCancel); return this; }

        public Builder setOngoing(boolean ongoing) { n.setOngoing(ongoing); return this; }

        public Builder setWhen(long when) { n.setWhen(when); return this; }

        public Builder setColor(int color) { n.setColor(color); return this; }

        public Builder setDefaults(int defaults) { n.setDefaults(defaults); return this; }

        public Builder setSubText(CharSequence subText) { n.setSubText(subText); return this; }

        public Builder setLargeIcon(Bitmap icon) { n.setLargeIcon(icon); return this; }

        /**
         * A null style throws here, while the library's Builder accepts null.
         */
        public Builder setStyle(BigTextStyle style) { n.setStyle(style.style); return this; }

        public Builder setVibrate(long[] pattern) { n.setVibrate(pattern); return this; }

        public Notification build() { return n.build(); }
    }

    public static class BigTextStyle {
        final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public BigTextStyle bigText(CharSequence text) { style.bigText(text); return this; }
    }
}

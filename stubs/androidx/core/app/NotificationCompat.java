// Stand-in for androidx.core's NotificationCompat (not served here): its Builder and BigTextStyle under the
// shortened method names the app calls, building a real android.app.Notification.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder n;

        public Builder(Context context, String channelId) {
            n = new Notification.Builder(context, channelId);
        }

        /** Title. */
        public Builder c(CharSequence title) { n.setContentTitle(title); return this; }

        /** Ticker. */
        public Builder d(CharSequence ticker) { n.setTicker(ticker); return this; }

        /** Text. */
        public Builder b(CharSequence text) { n.setContentText(text); return this; }

        /** Small icon (a drawable id). */
        public Builder e(int icon) { n.setSmallIcon(icon); return this; }

        /** Content intent. */
        public Builder a(PendingIntent intent) { n.setContentIntent(intent); return this; }

        /** Auto-cancel. */
        public Builder a(boolean autoCancel) { n.setAutoCancel(autoCancel); return this; }

        /** Ongoing. */
        public Builder c(boolean ongoing) { n.setOngoing(ongoing); return this; }

        /** Time. */
        public Builder a(long when) { n.setWhen(when); return this; }

        /** Colour. */
        public Builder a(int color) { n.setColor(color); return this; }

        /** Defaults (sound, vibration, lights). */
        public Builder b(int defaults) { n.setDefaults(defaults); return this; }

        /** Sub-text. */
        public Builder a(String subText) { n.setSubText(subText); return this; }

        public Builder setLargeIcon(Bitmap icon) { n.setLargeIcon(icon); return this; }

        public Builder setStyle(BigTextStyle style) { n.setStyle(style.style); return this; }

        public Builder setVibrate(long[] pattern) { n.setVibrate(pattern); return this; }

        public Notification build() { return n.build(); }

        public Notification a() { return build(); }
    }

    public static class BigTextStyle {
        final Notification.BigTextStyle style = new Notification.BigTextStyle();

        /** Big text. */
        public BigTextStyle a(CharSequence text) { style.bigText(text); return this; }
    }
}

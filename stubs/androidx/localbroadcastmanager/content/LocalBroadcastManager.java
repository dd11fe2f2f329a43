// Stand-in for androidx's LocalBroadcastManager (not served here): the broadcast goes to this app's own
// package only.
package androidx.localbroadcastmanager.content;

import android.content.Context;
import android.content.Intent;

public class LocalBroadcastManager {
    private final Context context;

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static LocalBroadcastManager getInstance(Context context) {
        return new LocalBroadcastManager(context.getApplicationContext());
    }

    public void sendBroadcast(Intent intent) {
        context.sendBroadcast(new Intent(intent).setPackage(context.getPackageName()));
    }
}

package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import androidx.core.app.NotificationCompat;

/**
 * The scheduler's name for androidx's {@link NotificationCompat.Builder}: the fields that
 * MedilyAlarmScheduler assigns are carried over to the builder's public setters when b() builds.
 */
public class eu3 extends NotificationCompat.Builder {
    /** Holds the small icon, the vibration pattern and the flags set through e(flag, on). */
    public final Notification z = new Notification();
    public int t;
    public CharSequence e;
    public CharSequence f;
    public PendingIntent g;
    public PendingIntent h;
    public int k;
    public String r;
    public int u;
    public Notification v;
    public String w;
    public boolean A;

    public eu3(Context context, String channelId) {
        super(context, channelId);
        w = channelId;
    }

    /** Caps a text at the length the notification system keeps. */
    public static CharSequence c(CharSequence text) {
        return limitCharSequenceLength(text);
    }

    /** Sets or clears one Notification flag, such as FLAG_AUTO_CANCEL or FLAG_HIGH_PRIORITY. */
    public void e(int flag, boolean on) {
        if (on) {
            z.flags |= flag;
        } else {
            z.flags &= ~flag;
        }
    }

    public void a(int icon, PendingIntent intent, CharSequence title) {
        addAction(icon, title, intent);
    }

    public void g(Uri sound) {
        setSound(sound);
    }

    public void h(du3 style) {
        style.setBigContentTitle(style.b).bigText(style.d);
        setStyle(style);
    }

    public Notification b() {
        setSmallIcon(z.icon);
        setVibrate(z.vibrate);
        setColor(t);
        setContentTitle(e);
        setContentText(f);
        setContentIntent(g);
        setPriority(k);
        setCategory(r);
        setVisibility(u);
        setPublicVersion(v);
        setChannelId(w);
        setSilent(A);
        setAutoCancel((z.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        if (h != null) {
            setFullScreenIntent(h, (z.flags & Notification.FLAG_HIGH_PRIORITY) != 0);
        }
        return build();
    }
}

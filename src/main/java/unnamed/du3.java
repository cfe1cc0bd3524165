package unnamed;

import androidx.core.app.NotificationCompat;

/**
 * The scheduler's name for androidx's {@link NotificationCompat.BigTextStyle}: b is the big
 * content title and d the big text, handed to the style when eu3.h(style) attaches it.
 */
public class du3 extends NotificationCompat.BigTextStyle {
    public CharSequence b;
    public CharSequence d;

    /** The scheduler passes 0; the style has no variants, so the value is not used. */
    public du3(int unused) {
        super();
    }
}

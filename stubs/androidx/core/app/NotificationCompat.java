package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

/**
 * Stand-in for AndroidX core's NotificationCompat (an AAR that Maven Central does not serve): the members
 * this app calls, building a real android.app.Notification through Notification.Builder.
 */
public class NotificationCompat
{
    public static class Builder
    {
        private final Notification.Builder builder;

        public Builder(Context context)
        {
            this(context, null);
        }

        public Builder(Context context, String channelId)
        {
            // Always uses the API 26 platform constructor; the library's builder also runs on
            // older releases.
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setChannelId(String channelId) { builder.setChannelId(channelId); return this; }
        public Builder setContentIntent(PendingIntent intent) { builder.setContentIntent(intent); return this; }
        public Builder setSmallIcon(int icon) { builder.setSmallIcon(icon); return this; }
        public Builder setAutoCancel(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }
        public Builder setContentTitle(CharSequence title) { builder.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text) { builder.setContentText(text); return this; }
        public Builder setDefaults(int defaults) { builder.setDefaults(defaults); return this; }
        public Builder setSound(Uri sound) { builder.setSound(sound); return this; }

        public Builder setStyle(Style style)
        {
            // A null style throws here; the library's setStyle accepts null.
            builder.setStyle(style.style);
            return this;
        }

        public Notification build()
        {
            return builder.build();
        }
    }

    public abstract static class Style
    {
        final Notification.Style style;

        Style(Notification.Style style)
        {
            this.style = style;
        }
    }

    public static class InboxStyle extends Style
    {
        public InboxStyle()
        {
            super(new Notification.InboxStyle());
        }

        public InboxStyle addLine(CharSequence line)
        {
            ((Notification.InboxStyle) style).addLine(line);
            return this;
        }
    }

    public static class BigTextStyle extends Style
    {
        public BigTextStyle()
        {
            super(new Notification.BigTextStyle());
        }

        public BigTextStyle bigText(CharSequence text)
        {
            ((Notification.BigTextStyle) style).bigText(text);
            return this;
        }
    }
}

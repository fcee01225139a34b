/*
 * Posts push alerts as Android notifications. showNotification picks a channel from the message's
 * sound and makes sure that channel exists through ensureChannel. It then builds the notification
 * with a tap intent carrying the alert's id, URL and data, and styles it as a sender conversation,
 * a downloaded picture or big text before posting it under the alert id. getSoundUri and
 * getNotificationIcon resolve raw sound and icon resources, and downloadBitmap fetches images over
 * the shared lazy OkHttp client. Channel ids follow the ialert_default, ialert_silent and
 * ialert_sound_<name> scheme in every method here.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import io.TalleNex.App.R;
import ir.selrovia.sdk.IAlertOpenActivity;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class NotificationHelper {

    /**
     * Application context taken in the constructor, so the helper holds no activity; used for
     * resources, package queries, intents and posting.
     */
    public final Context context;
    public final NotificationManager notificationManager;

    // Lazily created HTTP client used to download images
    public static final Lazy httpClient = LazyKt.lazy(new LazyInitializer(0));

    public NotificationHelper(Context context) {
        this.context = context.getApplicationContext();
        // The service is looked up on the context passed in, not the stored application context.
        Object obj = context.getSystemService("notification");
        this.notificationManager = (NotificationManager) obj;
    }

    /**
     * On API 26 and later, creates the default and silent channels plus one ialert_sound_ channel
     * per field of the app's generated R$raw class, so a raw resource named chime yields
     * ialert_sound_chime; below API 26 it does nothing.
     */
    public final void createSoundChannels() {
        boolean isOreo = Build.VERSION.SDK_INT >= 26;
        if (isOreo) {
            ensureChannel("ialert_default");
            ensureChannel("ialert_silent");
            Object soundNames;
            try {
                // Reflection reads the field names of <package>.R$raw; if the class is missing or
                // unreadable, the error is wrapped in ParseFailure instead of thrown.
                Field[] fields = Class.forName(context.getPackageName() + ".R$raw").getFields();
                List<String> list = new ArrayList<>(fields.length);
                for (Field field : fields) {
                    list.add(field.getName());
                }
                soundNames = list;
            } catch (Throwable e) {
                soundNames = new ParseFailure(e);
            }
            // Without a raw resource class there are no sound channels to create
            List<String> result = (List<String>) (soundNames instanceof ParseFailure ? CollectionsKt.emptyList() : soundNames);
            for (String sound : result) {
                ensureChannel("ialert_sound_" + sound);
            }
        }
    }

    /**
     * Creates the channel for channelId unless one with that id already exists, in which case
     * nothing changes, so a later edit to its name, importance or sound never reaches devices that
     * already made it. Does nothing below API 26.
     */
    public final void ensureChannel(String channelId) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = notificationManager;
            android.app.NotificationChannel existing = nm.getNotificationChannel(channelId);
            if (existing != null) {
                return;
            }
            boolean isDefault = channelId.equals("ialert_default");
            String name;
            if (isDefault) {
                name = context.getString(R.string.ialert_channel_default);
            } else {
                boolean isSilent = channelId.equals("ialert_silent");
                if (isSilent) {
                    name = context.getString(R.string.ialert_channel_silent);
                } else {
                    // For a sound channel the label shows the resource name: ialert_sound_chime
                    // passes chime as the format argument.
                    String deviceName = StringsKt.removePrefix(channelId, "ialert_sound_");
                    name = context.getString(R.string.ialert_channel_sound, deviceName);
                }
            }
            boolean isSilent = channelId.equals("ialert_silent");
            // Only the silent channel is low importance; the default and every sound channel are
            // high.
            int importance = isSilent ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_HIGH;
            ChannelFactory.prepare();
            android.app.NotificationChannel channel =
                    ChannelFactory.createChannel(importance, channelId, name);
            isSilent = channelId.equals("ialert_silent");
            if (isSilent) {
                ChannelFactory.silence(channel);
            } else {
                // The default channel keeps the system sound, and so does a sound channel with no
                // matching raw resource, since setSound is then skipped.
                isSilent = channelId.equals("ialert_default");
                if (!isSilent) {
                    String deviceName = StringsKt.removePrefix(channelId, "ialert_sound_");
                    Uri soundUri = getSoundUri(deviceName);
                    if (soundUri != null) {
                        AudioAttributes attrs =
                                new AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .build();
                        channel.setSound(soundUri, attrs);
                    }
                }
            }
            // Registered only after importance and sound are set, because the app cannot change a
            // channel's sound once it exists.
            nm.createNotificationChannel(channel);
        }
    }

    /**
     * Shows one alert and does nothing when both title and body are null or, on API 33 and later,
     * when notification permission is not granted. payload.data must be non-null because its keys
     * are iterated, and image and avatar downloads run synchronously inside this call.
     */
    public final void showNotification(PushMessage payload) {
        String titleText = payload.title;
        String bodyText = payload.body;
        String id = payload.id;
        JSONObject dataJson = payload.data;
        SenderInfo sender = payload.sender;
        String imageUrl = payload.imageUrl;
        String sound = payload.sound;
        boolean hasTitle = titleText != null;
        if (!hasTitle && bodyText == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 33) {
            android.content.Context ctx = this.context;
            int perm = PermissionUtils.checkSelfPermission(ctx, "android.permission.POST_NOTIFICATIONS");
            if (perm != PackageManager.PERMISSION_GRANTED) return;
        }

        // Null or default sound uses ialert_default, none uses ialert_silent, and any other value
        // uses ialert_sound_<toResourceName form> only if that name is a raw resource, otherwise
        // ialert_default. A sound whose toResourceName form is chime, with res/raw/chime present,
        // selects ialert_sound_chime, the id createSoundChannels makes.
        String channelId = "ialert_default";
        if (sound != null && !sound.equals("default")) {
            boolean isNone = sound.equals("none");
            if (isNone) {
                channelId = "ialert_silent";
            } else {
                String normalized = ResultUtils.toResourceName(sound);
                android.content.Context ctx = this.context;
                int resId =
                        ctx.getResources()
                                .getIdentifier(
                                        normalized, "raw", ctx.getPackageName());
                if (resId != 0) {
                    channelId =
                            "ialert_sound_".concat(ResultUtils.toResourceName(sound));
                }
            }
        }

        // Created on demand, so the channel exists before posting even if createSoundChannels
        // never ran.
        ensureChannel(channelId);

        android.content.Context ctx = this.context;
        NotificationBuilder builder = new NotificationBuilder(ctx, channelId);

        // The small icon comes from manifest meta-data or the app icon; see getNotificationIcon.
        int iconResId = getNotificationIcon();
        builder.notification.icon = iconResId;

        builder.contentTitle = NotificationBuilder.formatText(titleText);
        builder.contentText = NotificationBuilder.formatText(bodyText);

        // Big text is the fallback style; the sender and image branches below set their own style
        // when they apply.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(bodyText);
        builder.setStyle(style);
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        Intent openIntent =
                new Intent(ctx, IAlertOpenActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A tap opens IAlertOpenActivity in a new task with the alert id, the optional URL and
        // every data entry whose JsonUtils.getString value is non-null. Data keys are added last,
        // so a data key named ialert_id or ialert_url overwrites those extras.
        Intent putId = openIntent.putExtra("ialert_id", id);
        String url = payload.url;
        if (url != null) {
            putId.putExtra("ialert_url", url);
        }
        Iterator<String> keys = dataJson.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String val = JsonUtils.getString(key, dataJson);
            if (val != null) {
                putId.putExtra(key, val);
            }
        }
        // id must be non-null. Equal ids share a request code, so a repeat alert replaces the
        // earlier PendingIntent's extras.
        int requestCode = id.hashCode();
        // Android 12 and later require a mutability flag on PendingIntents; FLAG_UPDATE_CURRENT
        // makes a matching existing intent take these extras.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        ctx, requestCode, putId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.contentIntent = pendingIntent;

        // getSoundUri returns null for null, default and none, so the notification's own sound is
        // set only for a found raw resource; on API 26 and later the channel's sound is what
        // plays.
        boolean isNone = Objects.equals(sound, "none");
        if (isNone) {
            builder.setSilent(true);
        }
        Uri soundUri = getSoundUri(sound);
        if (soundUri != null) {
            android.app.Notification n = builder.notification;
            n.sound = soundUri;
            n.audioStreamType = Notification.STREAM_DEFAULT;
            n.audioAttributes =
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();
        }

        // Keeps the circular avatar so the end of the sender branch can reuse it as the large
        // icon.
        Bitmap avatarBitmap = null;
        senderStyle:
        if (sender != null) {
            String senderId = sender.senderId;
            String senderName = sender.senderName;
            String avatarUrl = sender.avatarUrl;

            // downloadBitmap blocks on the network; Android rejects network calls on the main
            // thread, and downloadBitmap turns that error into null, so there the sender shows
            // without an avatar.
            Bitmap raw =
                    avatarUrl != null
                            ? downloadBitmap(avatarUrl)
                            : null;
            IconCompat iconCompat = null;
            if (raw != null) {
                // Crop the avatar to a centered circle
                int min =
                        Math.min(raw.getWidth(), raw.getHeight());
                Bitmap circular = Bitmap.createBitmap(min, min, Bitmap.Config.ARGB_8888);
                avatarBitmap = circular;
                Canvas canvas = new Canvas(circular);
                Paint paint =
                        new Paint(Paint.ANTI_ALIAS_FLAG);
                float r = min / 2.0f;
                canvas.drawCircle(r, r, r, paint);
                // SRC_IN keeps the source only where the circle was drawn, leaving the corners
                // transparent.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(raw, (min - raw.getWidth()) / 2.0f, (min - raw.getHeight()) / 2.0f, paint);
                iconCompat = IconCompat.createWithBitmap(circular);
            }

            // The sender id is preferred over the name for the person key, the shortcut id and the
            // sender extra, so one sender keeps one shortcut even if its name changes.
            String stableKey = senderId != null ? senderId : senderName;

            IconCompat c = iconCompat;
            Person person = new Person.Builder()
                    .setName(senderName)
                    .setIcon(c)
                    .setKey(stableKey).build();

            String id_part = senderId != null ? senderId : senderName;
            String shortcutId = "ialert_sender_".concat(id_part);

            String senderData =
                    senderId != null ? senderId : senderName;
            // The shortcut opens the app's launcher activity with ACTION_VIEW and the
            // ialert_sender_id extra; with no launch intent no shortcut is made, but the messaging
            // style is still applied.
            Intent launchIntent =
                    ctx.getPackageManager()
                            .getLaunchIntentForPackage(
                                    ctx.getPackageName());
            Intent senderIntent = null;
            if (launchIntent != null) {
                launchIntent = launchIntent.setAction(Intent.ACTION_VIEW);
                if (launchIntent != null) {
                    senderIntent =
                            launchIntent.putExtra(
                                    "ialert_sender_id", senderData);
                }
            }

            Person p = person;

            if (senderIntent != null) {
                // Pushing a dynamic shortcut with an id that already exists updates it, so repeat
                // alerts from one sender reuse ialert_sender_<key>.
                ShortcutInfoCompat.Builder sb = new ShortcutInfoCompat.Builder(ctx, shortcutId);
                Person[] ps = new Person[1];
                ps[0] = p;
                sb.setPersons(ps);
                Intent[] intents = new Intent[1];
                intents[0] = senderIntent;
                sb.setIntents(intents);
                if (iconCompat != null) {
                    sb.setIcon(iconCompat);
                }
                boolean blank = TextUtils.isEmpty(senderName);
                // A sender without a name gets neither a shortcut nor the messaging style, which
                // needs a name; the notification is still posted with the big-text style.
                if (blank) {
                    Logger.warn("Shortcut must have a non-empty label");
                    break senderStyle;
                }
                Intent[] ints = intents;
                if (ints == null || ints.length == 0) {
                    Logger.warn("Shortcut must have an intent");
                    return;
                }
                // Shortcut errors are ignored, and the shortcut id is still set on the
                // notification afterwards.
                try {
                    ShortcutManagerCompat.pushDynamicShortcut(ctx, sb.setShortLabel(senderName).build());
                } catch (Throwable ignored) {
                }
                builder.setShortcutId(shortcutId);
            }

            // The message text falls back to the title, then to an empty string: title Build with
            // no body gives Build.
            String effectiveBody = bodyText != null ? bodyText : (titleText != null ? titleText : "");

            // The sender is both the style's user person and the author of this message.
            NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(person);
            long now = System.currentTimeMillis();
            Person sender_p = person;
            String msgText = effectiveBody;
            NotificationCompat.MessagingStyle.Message msg = new NotificationCompat.MessagingStyle.Message(msgText, now, sender_p);
            List msgs = messagingStyle.getMessages();
            msgs.add(msg);
            // Keep at most 25 messages in the conversation
            boolean overLimit = msgs.size() > 25;
            if (overLimit) {
                msgs.remove(0);
            }
            // A title that has a body beside it and differs from the sender's name becomes a group
            // conversation title: title Build from sender ci shows as a group named Build.
            boolean differ = titleText != null && bodyText != null && !titleText.equals(senderName);
            if (differ) {
                messagingStyle.setConversationTitle(titleText);
                messagingStyle.setGroupConversation(true);
            }
            builder.setStyle(messagingStyle);
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            // With a sender, the collapsed view shows the sender's name and the message text
            // instead of the title and body.
            builder.contentTitle = NotificationBuilder.formatText(senderName);
            builder.contentText = NotificationBuilder.formatText(effectiveBody);
            if (avatarBitmap != null) {
                Bitmap avatar = avatarBitmap;
                builder.setLargeIcon(avatar);
            }
        } else if (imageUrl != null) {
            // Runs only without a sender; the picture becomes both the large icon and the expanded
            // picture, with the body as summary. A failed download leaves the big-text style.
            Bitmap img = downloadBitmap(imageUrl);
            if (img != null) {
                Bitmap large = img;
                builder.setLargeIcon(large);
                NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();

                pictureStyle.bigPicture(img);

                pictureStyle.setSummaryText(bodyText);
                builder.setStyle(pictureStyle);
            }
        }

        android.content.Context ctx2 = this.context;
        try {
            // NotificationSender gets the alert id with the built notification; a
            // SecurityException from building or posting is swallowed, so the alert is then not
            // shown.
            NotificationSender poster = new NotificationSender(ctx2);
            android.app.Notification built = builder.build();
            poster.post(id, built);
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Picks the small icon in order: the ir.selrovia.sdk.notification_icon meta-data value, the
     * Firebase default_notification_icon value, the app's own icon, then android's ic_dialog_info.
     * A zero value counts as unset at every step, and an unreadable or absent meta-data bundle
     * skips the first two.
     */
    public final int getNotificationIcon() {
        android.content.Context ctx = this.context;
        Object bundleObj = null;
        try {
            ApplicationInfo info =
                    ctx.getPackageManager()
                            .getApplicationInfo(
                                    ctx.getPackageName(), PackageManager.GET_META_DATA);
            Object meta = info.metaData;
            bundleObj = meta;
        } catch (Throwable e) {
            bundleObj = new ParseFailure(e);
        }
        boolean fail = bundleObj instanceof ParseFailure;
        Bundle bundle = fail ? null : (Bundle) bundleObj;

        if (bundle != null) {
            Integer iconId = bundle.getInt("ir.selrovia.sdk.notification_icon", 0);
            if (iconId == 0) {
                iconId = null;
            }
            if (iconId != null) {
                return iconId;
            }
        }

        Integer iconId = null;
        if (bundle != null) {
            Integer firebaseIcon = bundle.getInt("com.google.firebase.messaging.default_notification_icon", 0);
            iconId = firebaseIcon == 0 ? null : firebaseIcon;
        }
        if (iconId != null) {
            return iconId;
        }

        Integer appIcon = ctx.getApplicationInfo().icon;
        Integer resolved = appIcon == 0 ? null : appIcon;
        return resolved != null ? resolved : android.R.drawable.ic_dialog_info;
    }

    public final Uri getSoundUri(String sound) {
        if (sound == null) return null;
        if (sound.equals("default")) return null;
        if (sound.equals("none")) return null;

        String name = ResultUtils.toResourceName(sound);
        android.content.Context ctx = this.context;
        int resId = ctx.getResources()
                .getIdentifier(name, "raw", ctx.getPackageName());
        Integer nullable = resId == 0 ? null : resId;
        Integer nullable2 = nullable;
        if (nullable2 == null) return null;
        int id = nullable2;
        return Uri.parse(
                "android.resource://" + ctx.getPackageName() + "/" + id);
    }

    /**
     * Fetches and decodes an image with the shared client. Returns null for a non-2xx status, a
     * missing body, data BitmapFactory cannot decode, or any thrown error, including a malformed
     * URL.
     */
    public static Bitmap downloadBitmap(String cover) {
        try {
            OkHttpClient httpEngine = (OkHttpClient) httpClient.getValue();
            Request.Builder builder = new Request.Builder();
            builder.url(cover);
            Request request = builder.build();
            Call call = httpEngine.newCall(request);
            Response httpResponse = call.execute();

            try {
                int code = httpResponse.code();
                boolean inRange = 200 <= code && code < 300;
                if (!inRange) return null;

                ResponseBody bodyHtml = httpResponse.body();
                if (bodyHtml == null) return null;

                InputStream input = bodyHtml.source().inputStream();
                // The stream and the response are each closed in their own finally, so both close
                // even when decoding throws.
                try {
                    return BitmapFactory.decodeStream(input);
                } finally {
                    input.close();
                }
            } finally {
                httpResponse.close();
            }
        } catch (Throwable e) {
            return null;
        }
    }

}

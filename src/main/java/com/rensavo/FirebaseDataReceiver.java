/*
 * Turns incoming push-message broadcasts into system notifications. onReceive reads the type,
 * title, body and sent-time extras, then picks a branch by type. Some types build a tap intent for
 * MainActivity or the profile screen and post it through sendNotification. Others start AsyncTasks
 * that download images from links in the message and then post a notification that opens the
 * "plink" address. Plain notifications all use id 0 and picture notifications id 1, so each new
 * one of a kind replaces the previous one, and the Util used for the login check is created on the
 * first broadcast and kept in a field.
 */
package com.rensavo;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.rensavo.activity.MainActivity;
import com.rensavo.data.Util;
import com.rensavo.fragment.ProfileFragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Although it extends WakefulBroadcastReceiver, onReceive never starts or completes a wakeful
 * service; all work runs inside onReceive or in the AsyncTasks it launches.
 */
public class FirebaseDataReceiver extends WakefulBroadcastReceiver {

    /**
     * Action names of the cloud-to-device registration and message-delivery broadcasts.
     */
    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private final String TAG = FirebaseDataReceiver.class.getSimpleName();
    /**
     * Created lazily by onReceive from the first broadcast's Context and reused afterwards; it is
     * only asked for the login state for type "1" messages.
     */
    Util util;


    public FirebaseDataReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The field survives only as long as this receiver instance, so a new instance builds a
        // new Util.
        if (util == null)
            util = new Util(context);
        try {
            if (intent.getExtras() != null) {
                // Each of these four lookups calls toString on the extra, so a message missing
                // type, title, body or sent time throws NullPointerException. The outer catch
                // swallows it and no notification is posted.
                String push_type = intent.getExtras().get("type").toString();
                String push_title = intent.getExtras().get("gcm.notification.title").toString();
                String push_body = intent.getExtras().get("gcm.notification.body").toString();
                // The value is discarded; the call only makes a missing sent time abort the
                // message as described above.
                intent.getExtras().get("google.sent_time").toString();

                /*
                    Notification types
                    1.App Notification
                    2.Normal
                    3.Large icon
                    4.Large icon with banner
                    5.Profile
                */
                if (push_type.compareToIgnoreCase("1") == 0) {

                    // These defaults survive only if reading the extras throws. String.valueOf
                    // turns a missing key into the text "null", so a message without "likes" hands
                    // likes="null" to MainActivity.
                    String id = "14", category = "love", profile = "", likes = "";
                    try {

                        id = String.valueOf(intent.getExtras().get("sid"));
                        category = String.valueOf(intent.getExtras().get("category"));
                        profile = String.valueOf(intent.getExtras().get("profile"));
                        likes = String.valueOf(intent.getExtras().get("likes"));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // check login state
                    if (util.getloginstate()) {
                        // The intent carries the sender name, text and item fields so MainActivity
                        // can show the pushed item, and it is tagged with type "push".
                        Intent j = new Intent(context, MainActivity.class);
                        j.putExtra("type", "push");
                        j.putExtra("user_name", push_title);
                        j.putExtra("sms", push_body);
                        j.putExtra("id", id);
                        j.putExtra("category", category);
                        j.putExtra("profile", profile);
                        j.putExtra("likes", likes);
                        j.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        sendNotification(context, push_title, push_body, j, 0);
                    }
                }
                // for normal push notification type
                if (push_type.compareToIgnoreCase("2") == 0) {
                    Intent j = new Intent(context, MainActivity.class);
                    j.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    sendNotification(context, push_title, push_body, j, 0);
                }
                // for large icon push notification type
                else if (push_type.compareToIgnoreCase("3") == 0) {
                    try {
                        String playstorelink = intent.getExtras().get("plink").toString();
                        String Imagelink = intent.getExtras().get("ilink").toString();
                        new generatePictureStyleNotification(context, push_title, push_body, Imagelink, playstorelink).execute();
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
                //for banner images
                else if (push_type.compareToIgnoreCase("4") == 0) {
                    try {
                        String playstorelink = intent.getExtras().get("plink").toString();
                        String Imagelink = intent.getExtras().get("ilink").toString();
                        String Bannerlink = intent.getExtras().get("blink").toString();
                        new generatePictureStyleNotification_banner_icon(context, push_title, push_body, Imagelink, playstorelink, Bannerlink).execute();
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                          /*For profile open*/
                } else if (push_type.compareToIgnoreCase("5") == 0) {
                    // Type "5" requires "user_name" and "user_profile"; if either is absent, the
                    // catch below skips the notification.
                    try {
                        String user_name = intent.getExtras().get("user_name").toString();
                        String user_profile = intent.getExtras().get("user_profile").toString();
                        Intent j = new Intent(context, ProfileFragment.class);
                        j.putExtra("user_name",user_name);
                        j.putExtra("user_profile",user_profile);

                        j.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        sendNotification(context, push_title, push_body, j, 0);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // This runs after every broadcast, handled or not; for an ordered broadcast it stops
        // receivers of lower priority from getting the message.
        this.abortBroadcast();
    }

    /**
     * Builds an auto-cancelling notification with the default notification sound and big-text
     * style, so long bodies can expand. A null intent gives a notification with no tap action. The
     * pushid argument does not affect the result because the post always uses id 0.
     */
    public void sendNotification(Context context, String title, String messageBody, Intent intent, int pushid) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets this PendingIntent be sent only once, so a second tap on a stale
            // copy does nothing. FLAG_CANCEL_CURRENT makes it anew, so the tap carries this
            // message's extras, not an earlier one's.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);

        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 0 means, for example, that two type "2" messages in a row leave only the second
        // one visible.
        notificationManager.notify(0, notificationBuilder.build());

    }

    /**
     * Downloads one image off the main thread and posts it as the large icon of a notification
     * whose tap opens the "plink" address with ACTION_VIEW. execute() passes no params; all inputs
     * come from the constructor.
     */
    public class generatePictureStyleNotification extends AsyncTask<String, Void, Bitmap> {
        private Context mContext;
        private String title, message, imageUrl, playstorelink;

        public generatePictureStyleNotification(Context context, String title, String message, String imageUrl, String playstorelink) {
            super();
            this.mContext = context;
            this.title = title;
            this.message = message;
            this.imageUrl = imageUrl;
            this.playstorelink = playstorelink;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Opens an HTTP connection to imageUrl and decodes the body into a bitmap. It yields
            // null on a malformed URL, an I/O failure, or data BitmapFactory cannot decode.
            // onPostExecute does not check for null, so the notification is still posted, just
            // without a large icon.
            try {
                URL url = new URL(this.imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                // The stream is closed by try-with-resources before the finally block disconnects,
                // including when decoding returns null.
                try (InputStream input = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(input);
                } finally {
                    connection.disconnect();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Concatenating with "" turns a null link into the text "null" rather than passing
            // null to Uri.parse.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("" + this.playstorelink));
            // Request code 100 with FLAG_CANCEL_CURRENT means a later picture notification
            // replaces this pending intent with its own link.
            PendingIntent pIntent = PendingIntent.getActivity(this.mContext, 100, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationManager notificationManager = (NotificationManager) this.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notif = new Notification.Builder(mContext)
                    .setContentIntent(pIntent)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.app_icon)
                    .setLargeIcon(result).build();
            // Setting the flag on the built notification makes a tap dismiss it, matching
            // setAutoCancel in sendNotification.
            notif.flags |= Notification.FLAG_AUTO_CANCEL;


            // Id 1 is shared by all picture notifications and kept apart from id 0, so a picture
            // notification and a plain one can be visible together.
            notificationManager.notify(1, notif);
        }
    }

    /**
     * First stage of type "4": downloads the "ilink" icon exactly as the large-icon task does.
     * Instead of notifying, it hands the bitmap to the banner stage.
     */
    public class generatePictureStyleNotification_banner_icon extends AsyncTask<String, Void, Bitmap> {
        private Context mContext;
        private String title, message, imageUrl, playstorelink, Bannerlink;

        public generatePictureStyleNotification_banner_icon(Context context, String title, String message, String imageUrl, String playstorelink, String Bannerlink) {
            super();
            this.mContext = context;
            this.title = title;
            this.message = message;
            this.imageUrl = imageUrl;
            this.playstorelink = playstorelink;
            this.Bannerlink = Bannerlink;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                URL url = new URL(this.imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                try (InputStream input = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(input);
                } finally {
                    connection.disconnect();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // If the icon download fails, the chain stops here and a type "4" message produces no
            // notification at all.
            if (result != null) {
                new generatePictureStyleNotification_banner(mContext, title, message, this.playstorelink, this.Bannerlink, result).execute();
            }


        }
    }

    /**
     * Second stage of type "4": downloads the "blink" banner and posts one notification with the
     * earlier icon as large icon and the banner as the big picture shown when expanded.
     */
    public class generatePictureStyleNotification_banner extends AsyncTask<String, Void, Bitmap> {
        private Context mContext;
        private String title, message, playstorelink, Bannerlink;
        Bitmap icon;

        public generatePictureStyleNotification_banner(Context context, String title, String message, String playstorelink, String Bannerlink, Bitmap icon) {
            super();
            this.mContext = context;
            this.title = title;
            this.message = message;
            this.playstorelink = playstorelink;
            this.Bannerlink = Bannerlink;
            this.icon = icon;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                // Same download steps as the icon stage, but reading Bannerlink.
                URL url = new URL(this.Bannerlink);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                try (InputStream input = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(input);
                } finally {
                    connection.disconnect();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("" + this.playstorelink));
            PendingIntent pIntent = PendingIntent.getActivity(this.mContext, 100, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationManager notificationManager = (NotificationManager) this.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notif = new Notification.Builder(mContext)
                    .setContentIntent(pIntent)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.app_icon)
                    .setLargeIcon(icon)
                    .setStyle(new Notification.BigPictureStyle().bigPicture(result)).build();
            notif.flags |= Notification.FLAG_AUTO_CANCEL;
            // Uses the same id 1 as the large-icon task, so a banner notification and a large-icon
            // notification replace each other.
            notificationManager.notify(1, notif);
        }
    }

}

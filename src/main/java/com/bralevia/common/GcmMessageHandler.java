/*
 * Handles incoming push messages on an IntentService worker thread, turning each one into a
 * status-bar notification that opens DashBoardActivity. It then passes the intent to
 * GcmBroadcastReceiver.completeWakefulIntent. Only a type of "s" adds sender details to the intent
 * that opens the dashboard, and every branch posts under id 0, so each message replaces the
 * previous one. Static helpers keep one pending announcement in the "myPref" preferences:
 * addNewNotification stores it as unread, displayNotification later shows it as a dialog, and
 * setNotificationRead clears the unread flag.
 */
package com.bralevia.common;

import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bralevia.slam.book.DashBoardActivity;
import com.bralevia.slam.book.R;

/**
 * IntentService queues intents and runs onHandleIntent for them one at a time off the main thread,
 * stopping itself once the queue is empty.
 */
public class GcmMessageHandler extends IntentService {

    private Handler handler;

    private static String TAG = "GCM";

    public GcmMessageHandler() {
        super("GcmMessageHandler");
    }

    @Override
    public void onCreate() {

        super.onCreate();
        handler = new Handler();

    }

    String mes;

    @Override
    protected void onHandleIntent(Intent intent) {

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        gcm.getMessageType(intent);

        // Body text of the notification; null if the extra is absent.
        String msg = intent.getStringExtra(MSG_NOTIFICATION);
        String userType = "";
        String firstName = "";
        String lastName  = "";
        boolean thanks = false;
        
        // The extras are read in order, and a missing one makes trim throw; the catch keeps
        // whatever was already read. For example, with type "s" but no first_name, userType is "s"
        // while both names stay "" and thanks stays false.
        try {
        	userType = intent.getStringExtra("type").trim();
        	firstName = intent.getStringExtra("first_name").trim();
        	lastName = intent.getStringExtra("last_name").trim();
        	// Boolean.valueOf is true only for "true" in any letter case; any other text gives
        	// false.
        	thanks = Boolean.valueOf(intent.getStringExtra("thanks").trim());
        	
        } catch (Exception e) {
			e.printStackTrace();
		}
        // Read outside the try, so it may be null and is passed on as it is.
        String senderId = intent.getStringExtra("user_id");

        // An empty type, including a missing type extra caught above, posts a plain notification
        // without sender details.
        if (userType == null || userType.equals("")) {

            NotificationManager noteManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The constructor sets the icon, ticker text and current time; setLatestEventInfo
            // below fills in the title, text and tap action.
            Notification note = new Notification(R.drawable.ic_launcher,
                    getString(R.string.app_name), System.currentTimeMillis());

            Intent noteIntent = new Intent(getApplicationContext(),
                    DashBoardActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings back a running DashBoardActivity and delivers the
            // intent to it, instead of stacking a new instance.
            noteIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT makes all three branches share one
            // PendingIntent, whose extras are replaced by the latest message's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(), 0, noteIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            note.setLatestEventInfo(getApplicationContext(),
                    getString(R.string.app_name), msg, pendingIntent);
            // Sound, lights and vibration follow the user's defaults, and AUTO_CANCEL removes the
            // notification once it is tapped.
            note.defaults |= Notification.DEFAULT_SOUND;
            note.defaults |= Notification.DEFAULT_LIGHTS;
            note.defaults |= Notification.DEFAULT_VIBRATE;
            note.flags |= Notification.FLAG_AUTO_CANCEL;
            noteManager.notify(0, note);
           
        } else if (userType.equals("s")) {

        	// Type "s" carries the sender id, both names and the thanks flag into the dashboard
        	// intent, tagged with called_from set to "notification".
        	NotificationManager noteManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        	Notification note = new Notification(R.drawable.ic_launcher,
        			getString(R.string.app_name), System.currentTimeMillis());
        	
        	Intent noteIntent = new Intent(getApplicationContext(),
        			DashBoardActivity.class);
        	noteIntent.putExtra("called_from", "notification");
        	noteIntent.putExtra("user_id", senderId);
        	noteIntent.putExtra("first_name", firstName);
        	noteIntent.putExtra("last_name", lastName);
        	noteIntent.putExtra("thanks", thanks);
        	noteIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
        			| Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	PendingIntent pendingIntent = PendingIntent.getActivity(
        			getApplicationContext(), 0, noteIntent,
        			PendingIntent.FLAG_UPDATE_CURRENT);
        	note.setLatestEventInfo(getApplicationContext(),
        			getString(R.string.app_name), msg, pendingIntent);
        	note.defaults |= Notification.DEFAULT_SOUND;
        	note.defaults |= Notification.DEFAULT_LIGHTS;
        	note.defaults |= Notification.DEFAULT_VIBRATE;
        	note.flags |= Notification.FLAG_AUTO_CANCEL;
        	noteManager.notify(0, note);

        } else {

        	// Any other non-empty type gets the same plain notification as the empty case.
        	NotificationManager noteManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        	Notification note = new Notification(R.drawable.ic_launcher,
        			getString(R.string.app_name), System.currentTimeMillis());
        	
        	Intent noteIntent = new Intent(getApplicationContext(),
        			DashBoardActivity.class);
        	noteIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
        			| Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	PendingIntent pendingIntent = PendingIntent.getActivity(
        			getApplicationContext(), 0, noteIntent,
        			PendingIntent.FLAG_UPDATE_CURRENT);
        	note.setLatestEventInfo(getApplicationContext(),
        			getString(R.string.app_name), msg, pendingIntent);
        	note.defaults |= Notification.DEFAULT_SOUND;
        	note.defaults |= Notification.DEFAULT_LIGHTS;
        	note.defaults |= Notification.DEFAULT_VIBRATE;
        	note.flags |= Notification.FLAG_AUTO_CANCEL;
        	noteManager.notify(0, note);
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);

    }

    public static final String PUSH_KEY = "push_key";
    public static final String MESSAGE = "pushMSG";
    /**
     * displayNotification compares these with the stored subject, ignoring case, to choose the
     * update dialog or the new-app download dialog.
     */
    public static final String MSG_UPDATE = "update";
    public static final String MSG_NEW_APP = "new app";
    public static final String MSG_NOTIFICATION = "message";
    public static final String PUSH_NOT_SUBJECT = "notSubject";
    public static final String PUSH_NOT_MSG = "notMsg";
    public static final String PUSH_NOT_URL = "notUrl";
    public static final String PUSH_NOT_READ = "notRead";
    
    /**
     * Stores one pending announcement, replacing any earlier one, and marks it unread; apply
     * updates memory at once and writes to disk later.
     */
    public void addNewNotification(final Context context, String subject,
            String message, String url) {

        final SharedPreferences.Editor editor = context.getSharedPreferences(
                "myPref", MODE_PRIVATE).edit();
        editor.putString(PUSH_NOT_SUBJECT, subject);
        editor.putString(PUSH_NOT_MSG, message);
        editor.putString(PUSH_NOT_URL, url);
        editor.putBoolean(PUSH_NOT_READ, true);
        editor.apply();
    }

    /**
     * Shared by every dialog this class builds, so the Later and No handlers dismiss whichever
     * dialog was created last.
     */
    public static AlertDialog alertDialog = null;

    /**
     * Reads the stored announcement and, when Utility.isNotNull accepts its subject, shows a
     * download prompt for a new-app subject with a URL or an update prompt for an update subject,
     * and otherwise builds a MessageDialog with the text. The read flag is cleared only by the
     * positive or MessageDialog button, not by Later.
     */
    public static void displayNotification(final Context context) {

        SharedPreferences savedSession = context.getSharedPreferences("myPref",
                Context.MODE_PRIVATE);
        String not_subject = savedSession.getString(PUSH_NOT_SUBJECT, "");
        String not_message = savedSession.getString(PUSH_NOT_MSG, "");
        String not_url = savedSession.getString(PUSH_NOT_URL, "");

        if (Utility.isNotNull(not_subject)) {

            // A new-app subject with an empty URL fails this test and the update test, so for
            // example subject "New App" with no URL reaches the MessageDialog branch.
            if (not_subject.equalsIgnoreCase(MSG_NEW_APP)
                    && Utility.isNotNull(not_url)) {
                // fromHtml turns entities in the stored URL into plain characters, so &amp;
                // becomes &, before the URL is parsed as a URI.
                final String url = Html.fromHtml(not_url).toString();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(not_subject);
                builder.setMessage(not_message);
                builder.setPositiveButton(R.string.download_now,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The announcement is marked read before the network check, so a
                                // tap while offline still counts as read and only shows a toast.
                                setNotificationRead(context);
                                if (isOnline(context)) {
                                    Intent myIntent = new Intent(
                                            Intent.ACTION_VIEW);
                                    myIntent.setData(Uri.parse(url));
                                    context.startActivity(myIntent);
                                } else {
                                    Toast.makeText(context,
                                            context.getString(R.string.msg_no_internet),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                builder.setNegativeButton(R.string.later,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                alertDialog.dismiss();
                            }
                        });
                alertDialog = builder.create();
                alertDialog.show();
            } else if (not_subject.equalsIgnoreCase(MSG_UPDATE)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(not_subject);
                builder.setMessage(not_message);
                builder.setPositiveButton(R.string.update_now,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                setNotificationRead(context);
                                if (isOnline(context)) {
                                    Intent myIntent = new Intent(
                                            Intent.ACTION_VIEW);
                                    // Opens this app's own market listing rather than a stored
                                    // URL.
                                    myIntent.setData(Uri
                                            .parse("market://details?id="
                                                    + context.getPackageName()));
                                    context.startActivity(myIntent);
                                } else {
                                    Toast.makeText(context,
                                            context.getString(R.string.msg_no_internet),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                builder.setNegativeButton(R.string.later,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                alertDialog.dismiss();
                            }
                        });
                alertDialog = builder.create();
                alertDialog.show();
            } else {
                new MessageDialog(context, not_message,
                        new MessageDialog.onButtonClickListener() {
                            @Override
                            public void onClick() {
                                setNotificationRead(context);
                            }
                        });
            }
        }
    }

    /**
     * Builds a yes/no dialog into the shared alertDialog field. The Yes handler is empty, and
     * AlertDialog buttons close the dialog after their handler runs, so Yes only closes it.
     */
    public void LogOut(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("LOG-OUT");
        builder.setMessage("If you want to sign-out?");
        builder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.setNegativeButton(android.R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
        alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * commit writes synchronously, unlike the apply used in addNewNotification.
     */
    public static void setNotificationRead(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("myPref",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean(PUSH_NOT_READ, false);
        editor.commit();
    }

    /**
     * Same check as CommonClass.isOnline, but static and without a catch; returns false when no
     * network is active.
     */
    public static boolean isOnline(Context mContext) {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ninfo = cm.getActiveNetworkInfo();
        return ninfo != null && ninfo.isConnected();
    }

    /**
     * Kept in the default preferences rather than "myPref", so the announcement helpers never
     * overwrite it.
     */
    public static void setSessionPushKey(Context context, String key) {
        final SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putString(PUSH_KEY, key);
        editor.apply();
    }

    /**
     * Returns null until setSessionPushKey has stored a key.
     */
    public static String getSessionPushKey(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString(
                PUSH_KEY, null);
    }
}

/*
 * Shows one notification as a banner pinned to the top of the screen. The notification arrives as
 * a parcelable intent extra, and the activity closes at once if it is absent. The views are filled
 * from that object plus the app label stored in the "alarms" preferences. The default notification
 * sound and a short vibration play as soon as it appears. Tapping the banner or its action button
 * starts the Unity player activity and closes the banner; the close button only closes it.
 */
package com.jalnodex.floatnotification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnodex.floatnotification.model.FloatNotification;

public class FloatNotificationActivity extends Activity {
    public static final String EXTRA_NOTIFICATION = "notification";
    private ImageView icon;
    private TextView appName;
    private ImageView btnClose;
    private Button btnAction;
    private TextView title;
    private TextView body;
    private View root;
    private FloatNotification notification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_float_notification);
        root = findViewById(R.id.root);
        icon = findViewById(R.id.icon);
        appName = findViewById(R.id.appName);
        title = findViewById(R.id.title);
        body = findViewById(R.id.body);
        btnAction = findViewById(R.id.btnAction);
        btnClose = findViewById(R.id.btnClose);
        // With nothing to show, the activity finishes before the window is changed, and the return
        // keeps setupNotification from dereferencing a null notification.
        notification = getIntent().getParcelableExtra(EXTRA_NOTIFICATION);
        if(notification == null) {
            finish();
            return;
        }
        // Top gravity with full width and wrap-content height makes the window a banner.
        // FLAG_NOT_TOUCH_MODAL passes touches outside it to the windows behind instead of
        // consuming them.
        getWindow().getAttributes().gravity = Gravity.TOP;
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        setupNotification();
    }

    private void setupNotification() {
        SharedPreferences sPref = getSharedPreferences(FloatNotificationManager.PREFS_NAME_ALARMS, Context.MODE_PRIVATE);
        icon.setImageResource(notification.getBigIconRes());
        // The label is written by FloatNotificationManager.setAppLabel, and an empty label shows
        // if it was never set.
        appName.setText(sPref.getString(FloatNotificationManager.PREFS_KEY_APP_LABEL, ""));
        title.setText(notification.getTitle());
        body.setText(notification.getBody());
        btnAction.setText(notification.getActionText());

        // The whole card and the action button lead to the same open() path.
        root.setOnClickListener(view -> open());
        btnAction.setOnClickListener(view -> open());
        btnClose.setOnClickListener(view -> dismiss());
        // Because this runs from onCreate, each creation of the activity, including one after a
        // configuration change, plays the sound and vibration again.
        playNotificationSound();
        vibrate();
    }

    private void open() {
        try {
            // The target class is resolved by name at run time. If it cannot be found, the
            // exception is printed and dismiss() is skipped, so the banner stays open.
            Intent intent = new Intent(this, Class.forName("com.unity3d.player.UnityPlayerActivity"));
            // SINGLE_TOP lets an instance already at the top of its task receive the intent
            // instead of a new one being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismiss() {
        finish();
    }

    private void playNotificationSound() {
        // getDefaultUri can return null when no default notification sound is set; in that case
        // the sound is skipped.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if(soundUri != null) {
            Ringtone r = RingtoneManager.getRingtone(this, soundUri);
            r.play();
        }
    }

    private void vibrate() {
        // VibrationEffect exists only from API 26; older devices use the plain duration overload.
        // Both paths vibrate for 150 ms.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            ((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(150);
        }
    }
}

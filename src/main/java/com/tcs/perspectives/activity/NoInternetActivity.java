package com.tcs.perspectives.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tcs.perspectives.R;
import com.tcs.perspectives.network.NetworkChangeReceiver;

/**
 * Shown while offline; once a "CONNECTED" broadcast arrives it moves on and closes itself.
 */
public class NoInternetActivity extends AppCompatActivity {

  private TextView titleView, messageView;
  private ImageView imageView;

  NetworkChangeReceiver networkReceiver;
  IntentFilter networkFilter;
  private boolean connectionListening;
  final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle extras = intent.getExtras();
      // A broadcast sent without extras or without "message" throws here.
      String connectionInfo = extras.getString("message");
      //get message from intent
      if (connectionInfo.equalsIgnoreCase("CONNECTED")) {
        //close your activity from here
        unregisterReceiver(connectionReceiver);
        connectionListening = false;
        Intent intentNext = null;
        // InFocus opens only when the disclaimer is not "N" and the app is not marked freshly
        // installed; a missing FRESH_INSTALLED counts as fresh, so the start runs again to
        // register the device before the policies screen appears.
        if (!prefs.getString("DISCLAIMER", "").equalsIgnoreCase("N") && (!prefs.getString("FRESH_INSTALLED", "true").equalsIgnoreCase("true"))) {
          intentNext = new Intent(NoInternetActivity.this, InFocusActivity.class);
        } else {
          intentNext = new Intent(NoInternetActivity.this, SplashActivity.class);
        }

        startActivity(intentNext);
        finish();
      }
    }
  };
  private SharedPreferences prefs;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    if (getResources().getBoolean(R.bool.portrait_only)) {

      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    setContentView(R.layout.no_data_available);
    imageView = findViewById(R.id.img_no_data);
    titleView = findViewById(R.id.txt_no_content_title);
    messageView = findViewById(R.id.txt_connection_msg);
    networkReceiver = new NetworkChangeReceiver();
    networkFilter = new IntentFilter();
    networkFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    prefs = getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);

    // This receiver is registered in onCreate and released on connection, or in onDestroy if
    // none came, unlike networkReceiver, which follows onResume and onPause.
    registerReceiver(connectionReceiver, new IntentFilter(
      "broadCastName"));
    connectionListening = true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (connectionListening) {
      unregisterReceiver(connectionReceiver);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    unregisterReceiver(networkReceiver);
  }

  @Override
  protected void onResume() {
    super.onResume();
    registerReceiver(networkReceiver, networkFilter);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Set in onStart, so the offline text and image are applied again each time the screen becomes
    // visible.
    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_wifi));
    titleView.setText(R.string.txt_no_internet_connection);
    messageView.setText(R.string.txt_no_internet_connection_small);
  }
}

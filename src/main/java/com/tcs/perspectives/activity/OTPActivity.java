/*
 * Displays the activity_otp layout and does nothing else; no input handling or network call
 * happens here.
 */
package com.tcs.perspectives.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tcs.perspectives.R;

public class OTPActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
    }
}

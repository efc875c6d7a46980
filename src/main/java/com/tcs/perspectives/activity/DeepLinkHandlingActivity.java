package com.tcs.perspectives.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Forwards the incoming deep-link data to AEMAuthorArticlesDetailsActivity and then closes itself,
 * so it never stays in the back stack.
 */
public class DeepLinkHandlingActivity extends AppCompatActivity {

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // forward this intent to the desired Activity
        // this code doesn't handle back stack.
        Intent intent = new Intent(this,AEMAuthorArticlesDetailsActivity.class);
        intent.setData(getIntent().getData()); // we forward the data passed to this intent

        startActivity(intent);
        finish();
    }
}

/*
 * Each menu button starts its screen with a plain Intent that carries no extras. The message line
 * shows ChannelData.pushMessage only when that text is non-empty; otherwise it keeps the layout's
 * text.
 */
package com.example.jphd.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.common.util.Toast;
import com.example.jphd.R;
import com.example.jphd.coredata.ChannelData;
import com.prinolix.activity.CategoryActivity;

/**
 * The menu after login: Live, VOD, Apps and Settings. In an emergency login it offers the update.
 */
public class HomeActivity extends BasicTransNavActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        findViewById(R.id.btn_live).setOnClickListener(v -> startActivity(new Intent(this, LiveActivity.class)));
        findViewById(R.id.btn_vod).setOnClickListener(v -> startActivity(new Intent(this, CategoryActivity.class)));
        findViewById(R.id.btn_apps).setOnClickListener(v -> startActivity(new Intent(this, AllAppActivity.class)));
        findViewById(R.id.btn_settings).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));

        TextView m_tvMessage = findViewById(R.id.tv_message);
        // TextUtils.isEmpty treats null and "" the same way.
        if (!TextUtils.isEmpty(ChannelData.pushMessage)) {
            m_tvMessage.setText(ChannelData.pushMessage);
        }

        Intent intent = getIntent();
        // The flag defaults to false, so an Intent without IS_EMERGENCY shows no dialog.
        if (intent.getBooleanExtra("IS_EMERGENCY", false)) {
            String url = intent.getStringExtra("UPDATE_URL");
            // Confirming hands the URL to ACTION_VIEW, and the system chooses the app that opens
            // it.
            Toast.showInquiry(this, intent.getStringExtra("UPDATE_TYPE"), url,
                    (dialog, which) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
        }
    }
}

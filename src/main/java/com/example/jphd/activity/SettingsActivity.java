/*
 * Shows a settings screen with three parts, wired in order in onCreate after the layout is
 * inflated. A button opens the system settings. A fragment lists preferences from an XML resource
 * and stores them in a named shared-preferences file. An image shows a QR code built from the
 * account and password held in CoreData.
 */
package com.example.jphd.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ImageView;

import androidmads.library.qrgenearator.QRGEncoder;

import androidx.appcompat.app.ActionBar;
import androidx.preference.PreferenceFragmentCompat;

import com.common.util.DisplayHelper;
import com.example.jphd.R;
import com.example.jphd.coredata.CoreData;
import com.google.zxing.WriterException;

public class SettingsActivity extends BasicTransNavActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Button btn_settings = findViewById(R.id.btn_system_settings);
        btn_settings.setOnClickListener(v -> {
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        });
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the one already attached, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new SettingsFragment())
                    .commit();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ImageView imageView = findViewById(R.id.iv_qrcode);
        // Encodes the plain text "<account>+<password>" from CoreData's static fields into a
        // square QR bitmap whose side is 72 dp converted to pixels.
        QRGEncoder qrgEncoder = new QRGEncoder(String.format("%s+%s", CoreData.g_account, CoreData.g_password), null, "TEXT_TYPE", DisplayHelper.dp2px(72.0F));
        try {
            Bitmap bitmap = qrgEncoder.encodeAsBitmap();
            imageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Must run before setPreferencesFromResource, so the inflated preferences read and
            // write the file named JPHD rather than the default preferences file.
            getPreferenceManager().setSharedPreferencesName("JPHD");
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
        }
    }
}

package com.example.jphd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.common.util.SettingUtil;
import com.example.jphd.activity.AllAppActivity;
import com.example.jphd.activity.HomeActivity;
import com.example.jphd.activity.SettingsActivity;
import com.example.jphd.activity.TimeShiftPlayActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.player.VlcPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndAppsTest {

    @Test
    public void aChosenDecoderIsWhatThePlayersUse() throws Exception {
        HomeActivity home = Host.logIn();
        SettingsActivity settings = Host.open(home, R.id.btn_settings, SettingsActivity.class);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        ListPreference decoder = fragment.findPreference("decodeindex");
        assertEquals(Arrays.asList("server", "sys", "mpv", "mpv", "vlc", "exo"), Arrays.asList(decoder.getEntries()));
        assertEquals("-1", decoder.getValue());
        ListPreference fontSize = fragment.findPreference("fontsize");
        assertEquals("1.0", fontSize.getValue());
        CheckBoxPreference autoLogin = fragment.findPreference("autologin");
        assertTrue(autoLogin.isChecked());

        decoder.setValue("3");
        assertEquals("3", SettingUtil.getConfig(settings, "decodeindex", "-1"));
        Intent intent = new Intent().setClassName(settings, TimeShiftPlayActivity.class.getName());
        TimeShiftPlayActivity play = Robolectric.buildActivity(TimeShiftPlayActivity.class,
                intent.putExtra("TYPE", 0).putExtra("VIDEO_ID", "1")).setup().get();
        VlcPlayer player = Host.field(play, "player");
        Host.createSurface(play.findViewById(R.id.sv_vlc));
        Host.waitUntil(player::isPlaying);
        assertTrue(((String) Host.field(player, "url")).startsWith("http://127.0.0.1:"));

        settings.findViewById(R.id.btn_system_settings).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());

        Bitmap qr = ((BitmapDrawable) ((ImageView) settings.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals("demo+1234", new QRCodeReader().decode(image).getText());
    }

    private static ResolveInfo launcherApp(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".MainActivity";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        return info;
    }

    @Test
    public void launcherAppsAreListedWithoutThisOneAndStart() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(launcher, launcherApp("org.example.player", "Player"));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(launcher, launcherApp(BuildConfig.APPLICATION_ID, "JPHD"));
        AllAppActivity apps = Robolectric.buildActivity(AllAppActivity.class).setup().get();
        RecyclerView grid = apps.findViewById(R.id.rv_package);
        Host.waitUntil(() -> grid.findViewHolderForAdapterPosition(0) != null);
        assertEquals(1, grid.getAdapter().getItemCount());
        android.view.View tile = grid.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Player", ((TextView) tile.findViewById(R.id.tv_name)).getText().toString());

        tile.findViewById(R.id.root).performClick();
        Intent started = shadowOf(apps).getNextStartedActivity();
        assertEquals("org.example.player", started.getComponent().getPackageName());
        assertEquals("org.example.player.MainActivity", started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}

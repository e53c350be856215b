/*
 * Takes an account and password and sends them with device details to the channel-list service on
 * a single background thread. On success it fills ChannelData, saves the credentials, copies them
 * into both CoreData classes and opens the home screen. A failed reply moves CoreData.lineIndex on
 * and retries. After repeated failures it offers the rescue screen, whose RESULT_OK starts
 * doEmergency. doEmergency sends stored or typed credentials to a separate service and, if the
 * reply parses, opens home in emergency mode with the returned update type and URL.
 */
package com.example.jphd.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.common.util.DeviceHelper;
import com.common.util.Log;
import com.common.util.NetHelper;
import com.common.util.SettingUtil;
import com.common.util.SystemInfoHelper;
import com.common.util.SystemInfoType;
import com.common.util.Toast;
import com.example.jphd.BuildConfig;
import com.example.jphd.R;
import com.example.jphd.coredata.ChannelData;
import com.example.jphd.coredata.CoreData;
import com.example.jphd.coredata.XmlParser;

import dnet.VideoClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoginActivity extends BasicTransNavActivity {
    /**
     * Intent extra read by init; when absent it counts as true, so a caller must pass false to
     * skip auto login.
     */
    public static final String BUNDLE_AUTO_LOGIN = "AUTO_LOGIN";
    private static final int RESCUE_REQUEST_CODE = 1;

    private TextView m_tvMac;
    private EditText m_etAccount, m_etPassword;
    private Button m_btnLogin;
    private ProgressBar m_pb;

    private ExecutorService executorService;
    /**
     * Counts failed channel-list attempts; login retries on another line until this reaches 3.
     */
    private int tryTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(BuildConfig.VERSION_CODE + BuildConfig.BUILD_TYPE + BuildConfig.VERSION_NAME + "true" + Build.VERSION.SDK_INT);
        Configuration configuration = getResources().getConfiguration();//获取设置对象
        // The stored font size, 1.0 by default, is scaled by 1.16 into fontScale and
        // scaledDensity, so sp text follows it; a saved 1.0 gives fontScale 1.16. This runs before
        // setContentView so the layout is inflated with it.
        CoreData.fontSize = Float.parseFloat(SettingUtil.getConfig(this, "fontsize", "1.0"));
        configuration.fontScale = CoreData.fontSize * 1.16f;
        DisplayMetrics metrics = getResources().getDisplayMetrics();//获取屏幕信息
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getResources().updateConfiguration(configuration, metrics);

        setContentView(R.layout.activity_login);

        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the login executor from accepting new tasks.
        executorService.shutdown();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Backing out of login ends the whole process, not just this activity.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // RescueActivity returns RESULT_OK only after its full input sequence, which starts
            // the emergency request.
            if (requestCode == RESCUE_REQUEST_CODE) {
                doEmergency();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void init() {
        // Integer.parseInt throws if the stored decodeindex is not a number; a value of -1 is
        // written back so the key exists afterwards.
        String decodeindex = SettingUtil.getConfig(this, "decodeindex", "-1");
        if (Integer.parseInt(decodeindex) == -1)
            SettingUtil.setConfig(this, "decodeindex", "-1");

        String acc = SettingUtil.getConfig(this, "uid", "");
        String pass = SettingUtil.getConfig(this, "pass", "");

        m_etAccount = findViewById(R.id.et_account);
        m_etAccount.setText(acc);
        m_etPassword = findViewById(R.id.et_password);
        m_etPassword.setText(pass);
        m_tvMac = findViewById(R.id.tv_mac);
        m_tvMac.setText(DeviceHelper.getAndroidId(this));

        m_btnLogin = findViewById(R.id.btn_login);
        m_btnLogin.setOnClickListener(view -> login());
        m_pb = findViewById(R.id.pb);
        m_pb.setVisibility(View.GONE);

        executorService = Executors.newSingleThreadExecutor();
        // Auto login needs the intent flag, the autologin setting (true by default) and a saved
        // account and password.
        boolean autoLogin = getIntent().getBooleanExtra(BUNDLE_AUTO_LOGIN, true);
        autoLogin = autoLogin && SettingUtil.getConfig(this, "autologin", true);
        if (!acc.isEmpty() && !pass.isEmpty() && autoLogin)
            login();
    }

    private void toHome() {
        // Resets activatedTime before entering home.
        CoreData.activatedTime = 0L;
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Opens home flagged as emergency with the update type and URL from the emergency reply;
     * unlike toHome it leaves activatedTime unchanged.
     */
    private void toHomeInEmergency(String type, String url) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("IS_EMERGENCY", true);
        intent.putExtra("UPDATE_URL", url);
        intent.putExtra("UPDATE_TYPE", type);
        startActivity(intent);
        finish();
    }
    private void toRescue() {
        Intent intent = new Intent(this, RescueActivity.class);
        startActivityForResult(intent, RESCUE_REQUEST_CODE);
    }

    /**
     * Passing false locks the fields and button and shows the spinner while a request runs;
     * passing true undoes both.
     */
    private void setInputEnabled(boolean enabled) {
        m_pb.setVisibility(enabled ? View.GONE : View.VISIBLE);
        m_etAccount.setEnabled(enabled);
        m_etPassword.setEnabled(enabled);
        m_btnLogin.setEnabled(enabled);
    }

    private void login() {
        // With no network the form is unlocked again, as a retry calls login while it is locked.
        if (!NetHelper.isNetWorkAvailable(this)) {
            Toast.showLong(this, R.string.hint_no_network);
            setInputEnabled(true);
            return;
        }
        String macStr = m_tvMac.getText().toString();
        String accountStr = m_etAccount.getText().toString();
        String passwordStr = m_etPassword.getText().toString();
        // Empty fields return with no request and no message.
        if (TextUtils.isEmpty(accountStr) || TextUtils.isEmpty(passwordStr)) {
            return;
        }
        setInputEnabled(false);
        // Everything below runs on the single executor thread, so attempts run one at a time; each
        // UI update goes back through runOnUiThread.
        executorService.submit(() -> {
            Log.e("tryTime " + tryTime);
            String model = SystemInfoHelper.getDeviceInfo(this, SystemInfoType.DEVICE_HARDWARE_MODEL).trim();
            // The device model is cut to at most 16 characters before sending.
            if (model.length() > 16) model = model.substring(0, 16);
            String cpu = SystemInfoHelper.getDeviceInfo(this, SystemInfoType.DEVICE_NUMBER_OF_PROCESSORS);
            String mem = SystemInfoHelper.getDeviceInfo(this, SystemInfoType.DEVICE_TOTAL_MEMORY);
            Log.e(model + " cpu" + cpu + " mem" + mem);
            String signStr = "";
            // The second argument picks the server line; it is rotated on failure below.
            String s = VideoClient.icChlist(String.format(Locale.ENGLISH,
                            "?name=%s&pass=%s&androidid=%s&lang=jp&ver=%d&package=%s&sdk=%d&devname=%s&cpu=%s&mem=%s&sign=%s",
                            encodeParam(accountStr), encodeParam(passwordStr), encodeParam(macStr), BuildConfig.VERSION_CODE, BuildConfig.APPLICATION_ID,
                            Build.VERSION.SDK_INT, encodeParam(model), encodeParam(cpu), encodeParam(mem), signStr),
                    CoreData.lineIndex);
            // Only the first 1000 characters of a long reply are logged here, and the last 1000
            // after the error check.
            if (s.length() > 1000) {
                Log.i(s.substring(0, 1000));
            } else
                Log.i(s);
            if (s.startsWith("-") || s.startsWith("+")) {
                Log.e("Chlist " + s);
                if (tryTime >= 3) {
                    runOnUiThread(() -> Toast.showLong(this, getString(R.string.hint_check_network) + s));
                    if (NetHelper.isNetWorkAvailable(LoginActivity.this))
                        runOnUiThread(this::toRescue);
                    runOnUiThread(() -> setInputEnabled(true));
                } else {
                    CoreData.lineIndex = (CoreData.lineIndex + 1) % CoreData.LINE_NUM;
                    tryTime++;
                    runOnUiThread(this::login);
                }
                return;
            }
            if (s.length() > 1000)
                Log.i(s.substring(s.length() - 1000));

            // Shared channel data is cleared before parsing so the parser fills it from scratch; a
            // failed parse unlocks the form with a server-error message.
            ChannelData.mapCategory.clear();
            ChannelData.listChannel.clear();
            ChannelData.pushMessage = null;
            if (!XmlParser.parseChannelListXml(s)) {
                runOnUiThread(() -> {
                    Toast.showShort(this, R.string.hint_server_error);
                    setInputEnabled(true);
                });
                return;
            }
            // A parse with no channels and no push message counts as a rejected login; the
            // server's loginMessage is shown if there is one.
            if (ChannelData.listChannel.isEmpty() && TextUtils.isEmpty(ChannelData.pushMessage)) {
                if (!TextUtils.isEmpty(ChannelData.loginMessage))
                    runOnUiThread(() -> Toast.showLong(this, ChannelData.loginMessage));
                runOnUiThread(() -> setInputEnabled(true));
                return;
            }
            // Credentials are saved only after the channel list is accepted, so auto login in init
            // reuses the last values that worked.
            SettingUtil.setConfig(this, "uid", accountStr);
            SettingUtil.setConfig(this, "pass", passwordStr);
            SettingUtil.setConfig(this, "mac", macStr);

            CoreData.g_account = accountStr;
            CoreData.g_password = passwordStr;
            CoreData.g_mac = macStr;

            // The same credentials are copied into the other CoreData class, referenced here by
            // its full name.
            com.prinolix.coredata.CoreData.g_account = CoreData.g_account;
            com.prinolix.coredata.CoreData.g_password = CoreData.g_password;
            com.prinolix.coredata.CoreData.g_mac = CoreData.g_mac;
            // icChart must return 0 before home opens; any other value is shown with the
            // server-option error and the form is unlocked.
            int ret = VideoClient.icChart(CoreData.master);
            Log.e("Chart " + ret);
            if (ret != 0) {
                runOnUiThread(() -> Toast.showLong(this, getString(R.string.hint_server_option_error) + ret));
                runOnUiThread(() -> setInputEnabled(true));
                return;
            }
            runOnUiThread(this::toHome);
        });
    }

    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void doEmergency() {
        setInputEnabled(false);
        String acc, pass, mac;
        // Typed values are used only when no account is saved; otherwise all three come from
        // settings and the form is ignored.
        if (SettingUtil.getConfig(this, "uid", "").isEmpty()) {
            acc = m_etAccount.getText().toString();
            pass = m_etPassword.getText().toString();
            mac = m_tvMac.getText().toString();
        } else {
            acc = SettingUtil.getConfig(this, "uid", "");
            pass = SettingUtil.getConfig(this, "pass", "");
            mac = SettingUtil.getConfig(this, "mac", "");
        }
        // Final copies, so the background lambda can capture them.
        String finalAcc = acc;
        String finalPass = pass;
        String finalMac = mac;
        executorService.submit(() -> {
            String str = VideoClient.icEmergency(String.format(Locale.ENGLISH,
                    "?name=%s&pass=%s&androidid=%s&lang=jp&ver=%d&package=%s",
                    encodeParam(finalAcc), encodeParam(finalPass), encodeParam(finalMac),
                    BuildConfig.VERSION_CODE, BuildConfig.APPLICATION_ID));
            // An error reply only shows a toast; a reply that parseUpdateXml maps to null leads to
            // nothing visible apart from unlocking.
            if (str.startsWith("-") || str.startsWith("+")) {
                Log.e("EMG " + str);
                runOnUiThread(() -> Toast.showLong(this, getString(R.string.hint_check_network) + str));
            } else {
                Log.i(str);
                Map<String, String> map = XmlParser.parseUpdateXml(str);
                if (null != map) {
                    String type = map.get("type");
                    String url = map.get("url");
                    // On a parsed reply the credentials are saved and copied in the same way as
                    // after a normal login.
                    SettingUtil.setConfig(this, "uid", finalAcc);
                    SettingUtil.setConfig(this, "pass", finalPass);
                    SettingUtil.setConfig(this, "mac", finalMac);

                    CoreData.g_account = finalAcc;
                    CoreData.g_password = finalPass;
                    CoreData.g_mac = finalMac;

                    com.prinolix.coredata.CoreData.g_account = CoreData.g_account;
                    com.prinolix.coredata.CoreData.g_password = CoreData.g_password;
                    com.prinolix.coredata.CoreData.g_mac = CoreData.g_mac;
                    runOnUiThread(() -> toHomeInEmergency(type, url));
                }
            }
            // The form is unlocked in every case, even after toHomeInEmergency has been queued.
            runOnUiThread(() -> setInputEnabled(true));
        });
    }
}

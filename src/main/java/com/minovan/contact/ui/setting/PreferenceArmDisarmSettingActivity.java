/*
 * Settings screen for the per-user gesture and fingerprint unlock; it writes the same
 * "gesture_prefs" plus user id file that IdentityAuthActivity reads. It opens
 * GesturePasswordActivity to set or change a gesture, or to verify before a delete. After a
 * verified delete, this screen clears the gesture by writing an empty pattern. The fingerprint
 * switch stores its flag only after checking hardware and enrollment. The screen refuses changes
 * that would leave no method on: turning fingerprint off needs a gesture, and removing the gesture
 * needs fingerprint or face on.
 */
package com.minovan.contact.ui.setting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;

import com.minovan.contact.R;
import com.minovan.contact.util.SharedPrefs;

public class PreferenceArmDisarmSettingActivity extends AppCompatActivity {

    private static final String PREF_NAME = "gesture_prefs";
    private static final String KEY_PATTERN = "gesture_pattern";
    private static final String KEY_FINGERPRINT_ENABLED = "fingerprint_enabled";
    /**
     * Read only as one of the two flags that allow removing the gesture; nothing here writes it.
     */
    private static final String KEY_FACE_ENABLED = "face_enabled";

    /**
     * Marks the verify-then-delete round trip so onActivityResult can recognise it.
     */
    private static final int REQ_VERIFY_DELETE_GESTURE = 1001;
    /**
     * Cached result of whether the pattern is non-empty; it can be out of date between reads, so
     * each handler calls updateGestureState before using it.
     */
    boolean gestureEnabled = false;
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference_arm_disarm_setting);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.preference_arm_disarm_setting);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        TextView tvGestureStatus = findViewById(R.id.tv_gesture_status);
        LinearLayout gestureClose = findViewById(R.id.gesture_close_container);
        View divider = findViewById(R.id.gesture_divider);
        LinearLayout gestureChange = findViewById(R.id.gesture_change_container);

        //手势
        userId = SharedPrefs.INSTANCE.getUserId(getApplicationContext());
        SharedPreferences sp = getSharedPreferences(PREF_NAME + userId, MODE_PRIVATE);
        updateGestureState(sp);

        // 指纹开关：设备不支持、未录入指纹或无法强认证时重置为关闭
        boolean globalBio = sp.getBoolean(KEY_FINGERPRINT_ENABLED, false);
        // Unlike the identity screen, this also requires strong biometric capability and writes
        // the reset back. A device with only weak biometrics therefore has its stored flag turned
        // off when this screen opens.
        if (globalBio && !(isFingerprintHardwareSupported() && hasFingerprintEnrolled() && canAuthenticateStrong())) {
            sp.edit().putBoolean(KEY_FINGERPRINT_ENABLED, false).apply();
            globalBio = false;
        }

        // 初始UI
        if (gestureEnabled) {
            tvGestureStatus.setText(R.string.genggaissmm);
            gestureClose.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        } else {
            tvGestureStatus.setText(R.string.shezhissmm);
            gestureClose.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

        gestureChange.setOnClickListener(v -> {
            updateGestureState(sp);
            Intent intent = new Intent(this, GesturePasswordActivity.class);
            // The mode follows fresh storage, so a gesture set or removed since onCreate still
            // picks change or set correctly.
            intent.putExtra("mode", gestureEnabled ? "change" : "set");
            startActivity(intent);
        });

        gestureClose.setOnClickListener(v -> {
            boolean bioOn = sp.getBoolean(KEY_FINGERPRINT_ENABLED, false);
            boolean faceOn = sp.getBoolean(KEY_FACE_ENABLED, false);
            updateGestureState(sp);
            // Removing the gesture is refused unless another method is on; with fingerprint and
            // face both off, it shows the toast and opens nothing.
            if (!(bioOn || faceOn)) {
                showToast(R.string.biometric_need_one);
                return;
            }
            Intent intent = new Intent(this, GesturePasswordActivity.class);
            intent.putExtra("mode", "verify_delete");
            // Deletion waits for the verification result, which onActivityResult handles.
            startActivityForResult(intent, REQ_VERIFY_DELETE_GESTURE);
        });

        // 指纹开关
        Switch switchFingerprint = findViewById(R.id.switch_fingerprint);
        switchFingerprint.setChecked(globalBio);
        switchFingerprint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Set while the code itself flips the switch, so the callback this causes is ignored
            // instead of running the checks again.
            boolean internalChange = false;
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (internalChange) return;
                // Turning on checks hardware first, then enrollment; if either fails, the switch
                // flips back off and false is stored.
                if (isChecked) {
                    if (!isFingerprintHardwareSupported()) {
                        showToast(R.string.fingerprint_not_supported);
                        revertSwitch(this, switchFingerprint);
                        sp.edit().putBoolean(KEY_FINGERPRINT_ENABLED, false).apply();
                        return;
                    }
                    if (!hasFingerprintEnrolled()) {
                        showToast(R.string.fingerprint_not_enrolled);
                        revertSwitch(this, switchFingerprint);
                        sp.edit().putBoolean(KEY_FINGERPRINT_ENABLED, false).apply();
                        return;
                    }
                    showToast(R.string.fingerprint_enabled);
                    sp.edit().putBoolean(KEY_FINGERPRINT_ENABLED, true).apply();
                } else {
                    // Turning off is refused when no gesture exists; the switch goes back on so at
                    // least one method stays enabled.
                    updateGestureState(sp);
                    if (!gestureEnabled) {
                        showToast(R.string.biometric_need_one);
                        internalChange = true;
                        switchFingerprint.setChecked(true);
                        internalChange = false;
                        return;
                    }
                    sp.edit().putBoolean(KEY_FINGERPRINT_ENABLED, false).apply();
                    showToast(R.string.fingerprint_disabled);
                }
            }
            private void revertSwitch(CompoundButton.OnCheckedChangeListener listener, Switch switchView) {
                internalChange = true;
                switchView.setChecked(false);
                internalChange = false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 返回时刷新手势状态
        SharedPreferences sp = getSharedPreferences(PREF_NAME + userId, MODE_PRIVATE);
        // Views are looked up again because onCreate keeps them only as local variables.
        TextView tvGestureStatus = findViewById(R.id.tv_gesture_status);
        LinearLayout gestureClose = findViewById(R.id.gesture_close_container);
        View divider = findViewById(R.id.gesture_divider);
        updateGestureState(sp);
        applyGestureUI(tvGestureStatus, gestureClose, divider);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request, or a cancelled verification, leaves the pattern unchanged.
        if (requestCode != REQ_VERIFY_DELETE_GESTURE) return;
        if (resultCode != RESULT_OK) return;
        // 删除手势（置空字符串，保持 KEY 存在但值为空）
        SharedPreferences sp = getSharedPreferences(PREF_NAME + userId, MODE_PRIVATE);
        // The empty text counts as no gesture both here, through TextUtils.isEmpty, and in the
        // identity screen's length check.
        sp.edit().putString(KEY_PATTERN, "").apply();
        TextView tvGestureStatus = findViewById(R.id.tv_gesture_status);
        LinearLayout gestureClose = findViewById(R.id.gesture_close_container);
        View divider = findViewById(R.id.gesture_divider);
        updateGestureState(sp);
        applyGestureUI(tvGestureStatus, gestureClose, divider);
    }

    private void updateGestureState(SharedPreferences sp) {
        String pattern = sp.getString(KEY_PATTERN, null);
        // Null and empty both give false, so a deleted gesture (empty) and one never set (missing)
        // look the same.
        gestureEnabled = !TextUtils.isEmpty(pattern);
    }

    private void applyGestureUI(TextView tvGestureStatus, LinearLayout gestureClose, View divider) {
        if (gestureEnabled) {
            tvGestureStatus.setText(R.string.genggaissmm);
            gestureClose.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        } else {
            tvGestureStatus.setText(R.string.shezhissmm);
            gestureClose.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }

    private void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    private boolean isFingerprintHardwareSupported() {
        // FingerprintManager needs API 23; older devices report false.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) return false;
        android.hardware.fingerprint.FingerprintManager fm = (android.hardware.fingerprint.FingerprintManager) getSystemService(android.content.Context.FINGERPRINT_SERVICE);
        return fm != null && fm.isHardwareDetected();
    }

    private boolean hasFingerprintEnrolled() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) return false;
        android.hardware.fingerprint.FingerprintManager fm = (android.hardware.fingerprint.FingerprintManager) getSystemService(android.content.Context.FINGERPRINT_SERVICE);
        return fm != null && fm.hasEnrolledFingerprints();
    }

    /**
     * Only BIOMETRIC_SUCCESS counts; any other status, such as no hardware or nothing enrolled,
     * returns false.
     */
    private boolean canAuthenticateStrong() {
        BiometricManager bm = BiometricManager.from(this);
        int status = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        return status == BiometricManager.BIOMETRIC_SUCCESS;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}

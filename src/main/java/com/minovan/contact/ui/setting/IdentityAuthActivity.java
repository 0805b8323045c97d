/*
 * Gates a caller behind identity verification: it shows the user's avatar and nickname, then
 * accepts a drawn gesture matched against the stored per-user pattern, a biometric prompt, or a
 * password typed into a dialog. Each path that succeeds sets RESULT_OK and finishes. Stored state
 * lives in a SharedPreferences file named "gesture_prefs" plus the user id; it is read in onCreate
 * and read again in onResume, so changes made on other screens apply when this one returns.
 * currentMode picks between the fingerprint panel and the gesture view. applyAuthMode redraws the
 * screen for that mode, and toggleAuthMode flips the mode only toward a method that is available.
 */
package com.minovan.contact.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.minovan.contact.R;
import com.minovan.contact.util.SharedPrefs;
import com.minovan.contact.widget.DialogSitePart;

import java.util.concurrent.Executor;

/**
 * 身份验证：支持手势（调用 SimpleGestureLockView 展示）+ 生物识别(指纹/面部) + 密码
 */
public class IdentityAuthActivity extends AppCompatActivity {

    /**
     * Base name of the preference file; the user id is appended, so each account keeps its own
     * pattern and fingerprint flag.
     */
    private static final String PREF_NAME = "gesture_prefs";
    /**
     * Compared verbatim with the output of convertPattern, so it must hold dot numbers joined by
     * commas; null or empty is treated as no gesture.
     */
    private static final String KEY_PATTERN = "gesture_pattern";
    private static final String KEY_FINGERPRINT_ENABLED = "fingerprint_enabled";

    private ImageView imageAvatar;
    private TextView tvNickname;
    private SimpleGestureLockView gestureView;
    private View layoutBiometricActions;
    private TextView tvAuthToggle;
    private View layoutFingerprintPanel;
    private ImageView ivFingerprint;
    private TextView tvFingerprintTip;
    private TextView tvAuthOr;
    private TextView tvPasswordAuthEntry;
    /**
     * Cached copy of KEY_PATTERN, refreshed in onResume; the gesture listener reads it at the
     * moment a drawing ends.
     */
    private String savedPattern;
    private String userId;

    private boolean faceEnabledFlag = false;
    /**
     * True only when the stored switch is on and the device reports fingerprint hardware with at
     * least one enrolled finger. It decides the starting mode and whether toggling to fingerprint
     * is allowed.
     */
    private boolean fingerprintEnabledFlag = false;

    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo facePromptInfo;
    private BiometricPrompt.PromptInfo fingerprintPromptInfo;

    private static final int MODE_FINGERPRINT = 1;
    private static final int MODE_GESTURE = 2;
    /**
     * Starts as gesture; initBiometricFlagsAndUI and onResume replace it with fingerprint whenever
     * fingerprintEnabledFlag is set.
     */
    private int currentMode = MODE_GESTURE;
    private int lastAppliedMode = 0;

    /**
     * Stops a second prompt from opening while one is showing. It is cleared on success or error
     * but not on a single failed match, because the prompt stays open for retries then.
     */
    private boolean fingerprintAuthInProgress = false;

    /**
     * 密码验证弹窗的安全模式标志，传给 DialogSitePart
     */
    public static final String EXTRA_AUTH_SAFE = "extra_auth_safe";
    /** 输入的密码，随结果返回给调用方 */
    public static final String EXTRA_AUTH_PASSWORD = "extra_auth_password";
    /** 密码验证弹窗标题 */
    public static final String EXTRA_AUTH_DIALOG_TITLE = "extra_auth_dialog_title";

    /**
     * Defaults to true when the caller omits EXTRA_AUTH_SAFE, and is passed unchanged to the
     * password dialog.
     */
    private boolean authSafe = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identity_auth);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.identity_auth_title);
        }

        // Order matters: initViews must find gestureView before initGesture attaches its listener,
        // and initData must load userId and savedPattern before initBiometricFlagsAndUI reads
        // them.
        initViews();
        initData();
        initGesture();
        authSafe = getIntent().getBooleanExtra(EXTRA_AUTH_SAFE, true);
        initBiometricFlagsAndUI();
    }

    private void initViews() {
        imageAvatar = findViewById(R.id.image_avatar);
        tvNickname = findViewById(R.id.tv_nickname);
        gestureView = findViewById(R.id.identity_gesture_view);

        layoutBiometricActions = findViewById(R.id.layout_biometric_actions);
        layoutFingerprintPanel = findViewById(R.id.layout_fingerprint_panel);
        ivFingerprint = findViewById(R.id.iv_fingerprint);
        tvFingerprintTip = findViewById(R.id.tv_fingerprint_tip);
        tvAuthOr = findViewById(R.id.tv_auth_or);
        tvAuthToggle = findViewById(R.id.tv_auth_toggle);
        tvPasswordAuthEntry = findViewById(R.id.tv_password_auth_entry);
        if (tvPasswordAuthEntry != null) {
            tvPasswordAuthEntry.setOnClickListener(v -> showPasswordAuthDialog());
        }
    }

    private void initData() {
        userId = SharedPrefs.INSTANCE.getUserId(getApplicationContext());
        // Same per-user file that the settings screen writes; a missing key yields null, which
        // each later check treats as no gesture.
        SharedPreferences sp = getSharedPreferences(PREF_NAME + userId, MODE_PRIVATE);
        savedPattern = sp.getString(KEY_PATTERN, null);

        // 头像
        String head = SharedPrefs.INSTANCE.getHead(getApplicationContext());
        if (head != null && head.length() > 0) {
            Glide.with(imageAvatar)
                    .load(head)
                    .placeholder(R.drawable.ic_defalt_header)
                    .apply(RequestOptions.circleCropTransform())
                    .into(imageAvatar);
        }
        // 昵称
        String displayName = SharedPrefs.INSTANCE.getDisplayName(getApplicationContext());
        // Falls back to the user name when the display name is blank or is the literal text
        // "null"; if the user name is also blank, the default resource string is shown.
        if (displayName == null || displayName.trim().length() == 0 || "null".equalsIgnoreCase(displayName)) {
            displayName = SharedPrefs.INSTANCE.getUserName(getApplicationContext());
        }
        if (displayName == null || displayName.trim().length() == 0) {
            displayName = getString(R.string.dispaly_name);
        }
        tvNickname.setText(displayName);
    }

    private void initBiometricFlagsAndUI() {
        SharedPreferences sp = getSharedPreferences(PREF_NAME + userId, MODE_PRIVATE);
        fingerprintEnabledFlag = sp.getBoolean(KEY_FINGERPRINT_ENABLED, false);
        boolean hasGesture = savedPattern != null && savedPattern.length() > 0;
        // Drops the fingerprint flag in memory when the hardware is missing or no finger is
        // enrolled, so the panel is never offered when it cannot work; the stored value is not
        // changed here.
        if (fingerprintEnabledFlag && !(isFingerprintHardwareSupported() && hasFingerprintEnrolled())) {
            fingerprintEnabledFlag = false;
        }

        // The prompt must exist before the click listeners below can call startFingerprintAuth.
        initBiometricPrompt();

        // The panel, the icon and the tip text all open the same prompt, so a tap anywhere in the
        // panel works.
        if (layoutFingerprintPanel != null) {
            layoutFingerprintPanel.setOnClickListener(v -> startFingerprintAuth());
        }
        if (ivFingerprint != null) {
            ivFingerprint.setOnClickListener(v -> startFingerprintAuth());
        }
        if (tvFingerprintTip != null) {
            tvFingerprintTip.setOnClickListener(v -> startFingerprintAuth());
        }
        tvAuthToggle.setOnClickListener(v -> toggleAuthMode());

        // Fingerprint is preferred when available; with the flag on and a gesture saved, the
        // screen opens on fingerprint and the toggle offers gesture.
        currentMode = fingerprintEnabledFlag ? MODE_FINGERPRINT : MODE_GESTURE;
        applyAuthMode(hasGesture);

        // With neither method usable, the gesture view still shows, but drawing only reports an
        // error, so only the password entry can finish with a result.
        if (!hasGesture && !fingerprintEnabledFlag) {
            showToast(getString(R.string.identity_auth_need_set_simple));
        }
    }

    /**
     * If the target method is missing, currentMode stays as it is and applyAuthMode just redraws
     * the same screen.
     */
    private void toggleAuthMode() {
        boolean hasGesture = savedPattern != null && savedPattern.length() > 0;
        if (currentMode == MODE_FINGERPRINT) {
            if (hasGesture) {
                currentMode = MODE_GESTURE;
            }
        } else {
            if (fingerprintEnabledFlag) {
                currentMode = MODE_FINGERPRINT;
            }
        }
        applyAuthMode(hasGesture);
    }

    /**
     * Shows exactly one of the gesture view and the fingerprint panel, and the toggle text names
     * the other method. The or-text and the toggle are set INVISIBLE rather than GONE, so they
     * keep their space and the layout does not shift.
     */
    private void applyAuthMode(boolean hasGesture) {
        // 只有手势和指纹都可用时才显示 “or” 与切换按钮
        final boolean isSwitchable;
        isSwitchable = hasGesture && fingerprintEnabledFlag;
        if (layoutBiometricActions != null) {
            layoutBiometricActions.setVisibility(isSwitchable ? View.VISIBLE : View.INVISIBLE);
        }
        if (tvAuthOr != null) {
            tvAuthOr.setVisibility(isSwitchable ? View.VISIBLE : View.INVISIBLE);
        }

        if (currentMode == MODE_FINGERPRINT) {
            if (gestureView != null) {
                gestureView.setVisibility(View.GONE);
            }
            if (layoutFingerprintPanel != null) {
                layoutFingerprintPanel.setVisibility(View.VISIBLE);
            }
            if (isSwitchable) {
                tvAuthToggle.setVisibility(View.VISIBLE);
                tvAuthToggle.setText(getString(R.string.identity_auth_toggle_gesture));
            } else {
                tvAuthToggle.setVisibility(View.INVISIBLE);
            }
        } else {
            if (gestureView != null) {
                gestureView.setVisibility(View.VISIBLE);
            }
            if (layoutFingerprintPanel != null) {
                layoutFingerprintPanel.setVisibility(View.GONE);
            }
            if (isSwitchable) {
                tvAuthToggle.setVisibility(View.VISIBLE);
                tvAuthToggle.setText(getString(R.string.identity_auth_toggle_fingerprint));
            } else {
                tvAuthToggle.setVisibility(View.INVISIBLE);
            }
        }
        lastAppliedMode = currentMode;
    }

    private void initBiometricPrompt() {
        // Main-thread executor, so the callbacks can touch views and call finish directly.
        Executor executor = ContextCompat.getMainExecutor(this);
        biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                fingerprintAuthInProgress = false;
                onBiometricAuthSuccess();
            }

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Errors include the user pressing the negative button; clearing the flag lets the
                // next tap open the prompt again.
                fingerprintAuthInProgress = false;
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        });

        // Both prompts differ only in subtitle and accept strong or weak biometrics. Negative
        // button text is required because device credentials are not among the allowed
        // authenticators.
        facePromptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.identity_auth_title))
                .setSubtitle(getString(R.string.face_recognition))
                .setNegativeButtonText(getString(R.string.cancel))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.BIOMETRIC_WEAK)
                .build();
        fingerprintPromptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.identity_auth_title))
                .setSubtitle(getString(R.string.fingerprint))
                .setNegativeButtonText(getString(R.string.cancel))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.BIOMETRIC_WEAK)
                .build();
    }

    private void startFaceAuth() {
        if (!faceEnabledFlag) {
            return;
        }
        biometricPrompt.authenticate(facePromptInfo);
    }

    private void startFingerprintAuth() {
        if (!fingerprintEnabledFlag) {
            return;
        }

        // Repeated taps while the prompt is showing are ignored.
        if(fingerprintAuthInProgress){
            return;
        }

        fingerprintAuthInProgress = true;
        biometricPrompt.authenticate(fingerprintPromptInfo);
    }

    private void openSetGesture() {
        Intent intent = new Intent(this, GesturePasswordActivity.class);
        intent.putExtra("mode", "set");
        startActivity(intent);
    }

    private void onBiometricAuthSuccess() {
        // A biometric success returns no data intent, unlike the password path, which returns the
        // entered text.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * 密码验证：弹出对话框，输入非空密码后随结果返回调用方。
     */
    private void showPasswordAuthDialog() {
        final DialogSitePart dialog = new DialogSitePart(this);
        dialog.setOnDialogListener((d, ok, threeClick) -> {
            // Only button code 1 counts as confirmation; any other value is ignored here and the
            // activity stays open.
            if (ok != 1) return;
            String pwd = "";
            if (dialog.getPasswordEdt() != null && dialog.getPasswordEdt().getText() != null) {
                pwd = dialog.getPasswordEdt().getText().toString();
            }
            // Blank or whitespace-only input is ignored, so "   " does not finish; when text is
            // accepted, it is returned untrimmed.
            if (pwd.trim().isEmpty()) return;
            final Intent result = new Intent();
            result.putExtra(EXTRA_AUTH_PASSWORD, pwd);
            setResult(RESULT_OK, result);
            finish();
        });
        // The caller may set the title; a missing or blank title falls back to the default
        // resource string.
        String title = getIntent().getStringExtra(EXTRA_AUTH_DIALOG_TITLE);
        if (title == null || title.trim().isEmpty()) {
            title = getString(R.string.site_header_part);
        }
        dialog.showDialog(this, 1, title, null, authSafe);
    }

    private boolean isFingerprintHardwareSupported() {
        // FingerprintManager exists only from API 23, so older devices report no hardware and
        // fingerprint stays off.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return false;
        }
        android.hardware.fingerprint.FingerprintManager fm = (android.hardware.fingerprint.FingerprintManager)
                getSystemService(Context.FINGERPRINT_SERVICE);
        return fm != null && fm.isHardwareDetected();
    }

    private boolean hasFingerprintEnrolled() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return false;
        }
        android.hardware.fingerprint.FingerprintManager fm = (android.hardware.fingerprint.FingerprintManager)
                getSystemService(Context.FINGERPRINT_SERVICE);
        return fm != null && fm.hasEnrolledFingerprints();
    }

    private int getBiometricStatus() {
        BiometricManager bm = BiometricManager.from(this);
        return bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG
                | BiometricManager.Authenticators.BIOMETRIC_WEAK);
    }

    /**
     * Runs after onCreate and each time the screen returns, for example after a gesture is set
     * elsewhere. It resets currentMode from storage, so a mode chosen with the toggle goes back to
     * the default.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sp = getSharedPreferences(PREF_NAME + userId, MODE_PRIVATE);
        savedPattern = sp.getString(KEY_PATTERN, null);
        boolean hasGesture = savedPattern != null && savedPattern.length() > 0;
        fingerprintEnabledFlag = sp.getBoolean(KEY_FINGERPRINT_ENABLED, false);
        if (fingerprintEnabledFlag && !(isFingerprintHardwareSupported() && hasFingerprintEnrolled())) {
            fingerprintEnabledFlag = false;
        }

        currentMode = fingerprintEnabledFlag ? MODE_FINGERPRINT : MODE_GESTURE;
        applyAuthMode(hasGesture);
    }

    private void initGesture() {
        // Checks run in order: empty drawing, then no stored gesture, then comparison with the
        // stored pattern.
        gestureView.setOnPatternListener(numbers -> {
            if (numbers == null || numbers.length == 0) {
                showToast(getString(R.string.gesture_invalid));
                gestureView.showResultError();
                return;
            }
            if (savedPattern == null || savedPattern.length() == 0) {
                showToast(getString(R.string.identity_auth_need_set));
                gestureView.showResultError();
                return;
            }
            // For example, dots {1,5,9} become "1,5,9" and must equal the stored text exactly.
            String pattern = convertPattern(numbers);
            if (pattern.equals(savedPattern)) {
                // 显示成功高亮
                gestureView.showResultSuccess();
                // The result is set now so it is already in place when the delayed finish runs.
                setResult(RESULT_OK);
                // 延迟关闭页以展示高亮
                gestureView.postDelayed(this::finish, 300);
            } else {
                showToast(getString(R.string.identity_auth_failed));
                gestureView.showResultError();
            }
        });
    }

    /**
     * Joins with commas and no spaces; an empty array would give an empty string, but the listener
     * rejects empty input before calling this.
     */
    private String convertPattern(int[] pattern) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pattern.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(pattern[i]);
        }
        return sb.toString();
    }

    private void showToast(String text) {
        android.widget.Toast.makeText(this, text, android.widget.Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes without setting a result, so the caller sees RESULT_CANCELED unless
        // a success already set RESULT_OK.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}

/*
 * Screen for setting, changing, or verifying a gesture pattern before it is turned off; the
 * intent's mode extra picks which. Patterns are stored per user in a SharedPreferences file named
 * from PREF_NAME plus the user id. One listener on the lock view drives every step, using
 * firstInputPattern as the step marker: null means nothing has been drawn yet, "" means the old
 * pattern was verified in change mode, and a non-empty value is the first new drawing waiting for
 * confirmation. The redraw link resets that marker, and applyRedrawLinkUI shows or hides the link
 * to match it.
 */
package com.minovan.contact.ui.setting;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.minovan.contact.R;
import com.minovan.contact.util.SharedPrefs;

public class GesturePasswordActivity extends AppCompatActivity {

    /**
     * The value should be one of the three MODE_ constants; a missing extra is treated as
     * MODE_SET.
     */
    public static final String EXTRA_MODE = "mode";

    public static final String MODE_SET = "set";
    public static final String MODE_CHANGE = "change";
    public static final String MODE_VERIFY_DELETE = "verify_delete";

    /**
     * The user id is appended to this name, so each user keeps a separate enabled flag and
     * pattern.
     */
    private static final String PREF_NAME = "gesture_prefs";
    private static final String KEY_GESTURE_ENABLED = "gesture_enabled";
    private static final String KEY_GESTURE_PATTERN = "gesture_pattern";

    private SimpleGestureLockView gestureView;

    private ImageView imageAvatar;
    private TextView tvNickname;
    private TextView tvTitle;
    private TextView tvRedraw;
    private String userId;

    /**
     * Step marker shared by the pattern listener, the redraw link and applyRedrawLinkUI; its
     * meanings are described at the top of the class.
     */
    private String firstInputPattern = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_password);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        imageAvatar = findViewById(R.id.image_avatar);
        tvNickname = findViewById(R.id.tv_nickname);
        tvTitle = findViewById(R.id.tv_gesture_tip);
        gestureView = findViewById(R.id.gesture_lock_view);
        tvRedraw = findViewById(R.id.tv_gesture_redraw);

        String mode = getIntent().getStringExtra(EXTRA_MODE);
        if (mode == null) {
            mode = MODE_SET;
        }
        userId = SharedPrefs.INSTANCE.getUserId(getApplicationContext());
        initUserHeader();

        SharedPreferences prefs = getSharedPreferences(PREF_NAME + userId, MODE_PRIVATE);
        String savedPattern = prefs.getString(KEY_GESTURE_PATTERN, null);

        if (getSupportActionBar() != null) {
            if (MODE_VERIFY_DELETE.equals(mode)) {
                getSupportActionBar().setTitle(R.string.guanbissmm);
            } else if (savedPattern != null && savedPattern.length() > 0) {
                getSupportActionBar().setTitle(R.string.genggaissmm);
            } else {
                getSupportActionBar().setTitle(R.string.shezhissmm);
            }
        }

        // Only a null saved pattern turns change mode into set mode, so there is no old pattern to
        // verify.
        if (MODE_CHANGE.equals(mode) && savedPattern == null) {
            mode = MODE_SET;
        }
        // With nothing to verify, the screen ends at once with RESULT_CANCELED. The return keeps
        // the pattern listener from being installed.
        if (MODE_VERIFY_DELETE.equals(mode) && (savedPattern == null || savedPattern.length() == 0)) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        updateTitleInitial(mode);
        setupRedrawLink(mode);
        // Effectively final copy so the lambda can read the resolved mode.
        String finalMode = mode;

        gestureView.setOnPatternListener(pattern -> {
            if (pattern == null) {
                showToast(getString(R.string.gesture_invalid));
                gestureView.showResultError();
                gestureView.resetTemp();
                return;
            }
            boolean isChange = MODE_CHANGE.equals(finalMode);
            boolean isVerifyDelete = MODE_VERIFY_DELETE.equals(finalMode);
            boolean firstInput = isChange && firstInputPattern == null;
            // The 4-point minimum applies only to new patterns. Entering the old pattern in change
            // mode and verifying in verify-delete mode are exempt, so a stored pattern is matched
            // whatever its length. For example, 3 points are rejected on a first set drawing but
            // accepted as the old pattern.
            boolean needMinPoints = !(firstInput || isVerifyDelete);
            if (needMinPoints && pattern.length < 4) {
                showToast(getString(R.string.gesture_need_min_points));
                gestureView.showResultError();
                gestureView.resetTemp();
                return;
            }

            // For example, {0, 4, 8} becomes "0,4,8"; saved patterns are compared in this same
            // form.
            String current = convertPattern(pattern);

            if (MODE_VERIFY_DELETE.equals(finalMode)) {
                // On a mismatch the activity stays open, so the user can try again.
                if (!current.equals(savedPattern)) {
                    showToast(getString(R.string.gesture_old_error));
                    gestureView.showResultError();
                    return;
                }
                gestureView.showResultSuccess();
                setResult(Activity.RESULT_OK);
                // Finishing 300 ms later lets the success state show before the screen closes.
                gestureView.postDelayed(this::finish, 300);
                return;
            }

            if (MODE_SET.equals(finalMode)) {
                // Set mode, first drawing: store it and ask for the same pattern again.
                if (firstInputPattern == null) {
                    firstInputPattern = current;
                    tvTitle.setText(getString(R.string.gesture_draw_again));
                    gestureView.resetTemp();
                    applyRedrawLinkUI(finalMode);
                } else if (firstInputPattern.equals(current)) {
                    prefs.edit()
                            .putBoolean(KEY_GESTURE_ENABLED, true)
                            .putString(KEY_GESTURE_PATTERN, current)
                            .apply();
                    showToast(getString(R.string.gesture_enabled));
                    gestureView.showResultSuccess();
                    gestureView.postDelayed(this::finish, 300);
                } else {
                    // firstInputPattern is kept, so later drawings are still compared with the
                    // same first drawing until the redraw link clears it.
                    showToast(getString(R.string.gesture_not_match));
                    gestureView.showResultError();
                }
            } else {
                // Change mode, first step: the old pattern must match before a new one is
                // accepted.
                if (firstInputPattern == null) {
                    if (!current.equals(savedPattern)) {
                        showToast(getString(R.string.gesture_old_error));
                        gestureView.showResultError();
                        return;
                    }
                    // "" marks the old pattern as verified without storing any pattern.
                    firstInputPattern = "";
                    tvTitle.setText(getString(R.string.gesture_input_new));
                    gestureView.resetTemp();
                    applyRedrawLinkUI(finalMode);
                } else if ("".equals(firstInputPattern)) {
                    firstInputPattern = current;
                    tvTitle.setText(getString(R.string.gesture_draw_again));
                    gestureView.resetTemp();
                    applyRedrawLinkUI(finalMode);
                } else if (firstInputPattern.equals(current)) {
                    prefs.edit()
                            .putBoolean(KEY_GESTURE_ENABLED, true)
                            .putString(KEY_GESTURE_PATTERN, current)
                            .apply();
                    showToast(getString(R.string.gesture_enabled));
                    gestureView.showResultSuccess();
                    gestureView.postDelayed(this::finish, 300);
                } else {
                    showToast(getString(R.string.gesture_not_match));
                    gestureView.showResultError();
                }
            }
        });

    }

    /**
     * In set mode the redraw link goes back to the first drawing (null). In change mode it goes
     * back to drawing the new pattern (""), without asking for the old pattern again. In other
     * modes it does nothing.
     */
    private void setupRedrawLink(String mode) {
        if (tvRedraw == null) {
            return;
        }
        tvRedraw.setOnClickListener(v -> {
            if (!tvRedraw.isEnabled()) {
                return;
            }
            if (MODE_SET.equals(mode)) {
                firstInputPattern = null;
                tvTitle.setText(getString(R.string.gesture_input_first));
            } else if (MODE_CHANGE.equals(mode)) {
                firstInputPattern = "";
                tvTitle.setText(getString(R.string.gesture_input_new));
            } else {
                return;
            }
            gestureView.resetTemp();
            applyRedrawLinkUI(mode);
        });
        // Sets the starting state; in set mode firstInputPattern is null here, so the link starts
        // hidden.
        applyRedrawLinkUI(mode);
    }

    private void applyRedrawLinkUI(String mode) {
        if (tvRedraw == null) {
            return;
        }
        boolean visible;
        boolean enabled;
        // Set mode shows the link once a first drawing exists. Change mode shows it only after a
        // non-empty first new drawing, so it stays hidden while the marker is "". INVISIBLE keeps
        // the link's space in the layout.
        if (MODE_SET.equals(mode)) {
            visible = firstInputPattern != null;
            enabled = visible;
        } else if (MODE_CHANGE.equals(mode)) {
            visible = firstInputPattern != null && firstInputPattern.length() > 0;
            enabled = visible;
        } else {
            visible = false;
            enabled = false;
        }
        tvRedraw.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        tvRedraw.setEnabled(enabled);
        tvRedraw.setClickable(enabled);
        int colorId = enabled ? R.color.page_text_color : android.R.color.darker_gray;
        tvRedraw.setTextColor(ContextCompat.getColor(this, colorId));
    }

    /**
     * The avatar is loaded only when a head URL is stored. For the nickname, a blank display name
     * or the literal "null" falls back to the user name, and then to the dispaly_name string.
     */
    private void initUserHeader() {
        if (imageAvatar != null) {
            String head = SharedPrefs.INSTANCE.getHead(getApplicationContext());
            if (head != null && head.length() > 0) {
                Glide.with(imageAvatar)
                        .load(head)
                        .placeholder(R.drawable.ic_defalt_header)
                        .apply(RequestOptions.circleCropTransform())
                        .into(imageAvatar);
            }
        }
        if (tvNickname != null) {
            String nick = SharedPrefs.INSTANCE.getDisplayName(getApplicationContext());
            if (nick == null || nick.trim().length() == 0 || "null".equalsIgnoreCase(nick)) {
                nick = SharedPrefs.INSTANCE.getUserName(getApplicationContext());
            }
            if (nick == null || nick.trim().length() == 0) {
                nick = getString(R.string.dispaly_name);
            }
            tvNickname.setText(nick);
        }
    }

    /**
     * The starting prompt for each mode; any mode other than verify-delete and change gets the
     * first-drawing prompt.
     */
    private void updateTitleInitial(String mode) {
        if (MODE_VERIFY_DELETE.equals(mode)) {
            tvTitle.setText(getString(R.string.gesture_input_password));
        } else if (MODE_CHANGE.equals(mode)) {
            tvTitle.setText(getString(R.string.gesture_input_old));
        } else {
            tvTitle.setText(getString(R.string.gesture_input_first));
        }
    }

    /**
     * Joins the point values with commas and no trailing separator; an empty array gives "".
     */
    private String convertPattern(int[] pattern) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pattern.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(pattern[i]);
        }
        return sb.toString();
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Leaving by the up button sets no result, so a verify-delete caller gets the default
     * RESULT_CANCELED.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

}

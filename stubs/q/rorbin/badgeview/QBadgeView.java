// Stand-in for the BadgeView library's badge (q.rorbin.badgeview.QBadgeView), which no registry
// serves: a small red count placed beside the view it is bound to, hidden at 0; only the members
// the app calls.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class QBadgeView extends TextView {
    public QBadgeView(Context context) {
        super(context);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.RED);
        shape.setCornerRadius(dp(9));
        setBackground(shape);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setPadding((int) dp(5), 0, (int) dp(5), 0);
        setVisibility(GONE);
    }

    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }

    /** Puts the badge right after the target in the target's parent. */
    public QBadgeView bindTarget(View target) {
        // The badge becomes the target's next sibling here, unlike the library, which wraps the
        // target in a container and draws over it.
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        ViewGroup parent = (ViewGroup) target.getParent();
        parent.addView(this, parent.indexOfChild(target) + 1, parent instanceof LinearLayout
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public void setBadgeGravity(int gravity) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams) ((LinearLayout.LayoutParams) lp).gravity = gravity;
        else if (lp instanceof FrameLayout.LayoutParams) ((FrameLayout.LayoutParams) lp).gravity = gravity;
        requestLayout();
    }

    /** Moves the badge in from the gravity's edge by x and down by y (in dp when isDpValue). */
    public void setGravityOffset(float x, float y, boolean isDpValue) {
        setTranslationX(-(isDpValue ? dp(x) : x));
        setTranslationY(isDpValue ? dp(y) : y);
    }

    /** Shows the number (99+ above 99); 0 hides the badge, a negative number shows a plain dot. */
    public void setBadgeNumber(int number) {
        setText(number > 99 ? "99+" : number > 0 ? String.valueOf(number) : "");
        setVisibility(number == 0 ? GONE : VISIBLE);
    }
}

/*
 * Draws a three-by-three grid of dots, records the order in which a finger passes over them, and
 * reports that order as indices 0–8 when the touch ends. onSizeChanged places the dots.
 * onTouchEvent feeds finger positions to handlePoint, which marks dots hit, appends them to the
 * shared pattern list, and starts a scale animation and a short vibration. onDraw then picks
 * colours for the dots and the connecting path from the shared mode. After a pattern is reported
 * the view keeps it on screen until the caller invokes showResultSuccess, showResultError or
 * resetTemp; the error call clears itself after 600 ms, the success call does not.
 */
package com.minovan.contact.ui.setting;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * 简化版九宫格手势密码（轻量、动画、颜色状态、振动反馈）
 * 不依赖第三方库。
 */
public class SimpleGestureLockView extends View {

    /**
     * Receives the pattern once per gesture, on finger up or cancel, and only if at least one dot
     * was hit.
     */
    public interface OnPatternListener {
        /**
         * 回调按下顺序（0-8）数组
         */
        void onPatternDetected(int[] pattern);
    }

    private OnPatternListener listener;
    public void setOnPatternListener(OnPatternListener l) { this.listener = l; }

    // 点位信息
    private final Dot[] dots = new Dot[9];
    /**
     * Dot indices in the order they were hit; handlePoint skips dots already marked hit, so there
     * are no duplicates and at most nine entries.
     */
    private final List<Integer> pattern = new ArrayList<>();

    // 手势移动时的临时点（手指当前位置）
    private float currentX, currentY;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; move events and the line to the
     * finger are handled only while it is set.
     */
    private boolean drawing;

    // 半径
    private float outerRadius; // 外圈半径
    /**
     * Both radii are set in onSizeChanged: outerRadius is a quarter of a cell and innerRadius is
     * half of that.
     */
    private float innerRadius; // 内圈点半径

    // 画笔
    private final Paint outerCirclePaintDefault = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outerCirclePaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outerCirclePaintError = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint innerCirclePaintDefault = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint innerCirclePaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint innerCirclePaintError = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lineToFingerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Reused on every frame; onDraw resets it before rebuilding it from pattern.
     */
    private final Path linePath = new Path();

    // 状态
    private enum Mode { IDLE, DRAWING, SUCCESS, ERROR_FLASH }
    /**
     * Chooses colours in onDraw: DRAWING during a gesture, SUCCESS and ERROR_FLASH only after the
     * caller reports a result, and IDLE after a reset.
     */
    private Mode mode = Mode.IDLE;
    /**
     * Only matters in ERROR_FLASH: while true, hit dots use the red paints, otherwise the grey
     * default ones.
     */
    private boolean errorFlash; // 用于闪红

    // 震动
    private Vibrator vibrator;

    /**
     * Per-dot state; scale is animated between 1 and 1.3 by animateDotScale and multiplies both
     * radii when drawn.
     */
    private static class Dot {
        float cx; float cy; // 中心
        float scale = 1f;   // 动画缩放
        boolean hit;        // 是否已被划过
    }

    public SimpleGestureLockView(Context context) { this(context, null); }
    public SimpleGestureLockView(Context context, @Nullable AttributeSet attrs) { this(context, attrs, 0); }
    public SimpleGestureLockView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // May be null; both vibration paths check for that before use.
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // 默认状态：浅色外环，淡灰内点
        outerCirclePaintDefault.setStyle(Paint.Style.STROKE);
        outerCirclePaintDefault.setStrokeWidth(3f);
        outerCirclePaintDefault.setColor(0xFFD0D0D0);
        // 选中：蓝色填充（半透明）
        outerCirclePaintSelected.setStyle(Paint.Style.FILL);
        outerCirclePaintSelected.setColor(0x331890FF);
        // 错误：红色半透明
        outerCirclePaintError.setStyle(Paint.Style.FILL);
        outerCirclePaintError.setColor(0x33FF3B30);

        innerCirclePaintDefault.setStyle(Paint.Style.FILL);
        innerCirclePaintDefault.setColor(0xFFD0D0D0);
        innerCirclePaintSelected.setStyle(Paint.Style.FILL);
        innerCirclePaintSelected.setColor(0xFF1890FF);
        innerCirclePaintError.setStyle(Paint.Style.FILL);
        innerCirclePaintError.setColor(0xFFFF3B30);

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(8f);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setColor(0xFF1890FF);

        lineToFingerPaint.setStyle(Paint.Style.STROKE);
        lineToFingerPaint.setStrokeWidth(8f);
        lineToFingerPaint.setStrokeCap(Paint.Cap.ROUND);
        lineToFingerPaint.setColor(0x801890FF); // 半透明蓝

        // Dots start with zero centres; their real positions are assigned only in onSizeChanged.
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new Dot();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 强制正方形
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // Keeps the smaller measured side so the grid stays square, e.g. 1080×1500 becomes
        // 1080×1080; if that side is zero, super's measurement is left unchanged.
        int m = Math.min(w, h);
        if (m > 0) setMeasuredDimension(m, m);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float paddingH = getPaddingLeft() + getPaddingRight();
        float paddingV = getPaddingTop() + getPaddingBottom();
        float contentW = w - paddingH;
        float contentH = h - paddingV;
        float size = Math.min(contentW, contentH);
        // Centres a square content area inside the padding, since uneven padding can leave a
        // non-square area even in a square view.
        float left = getPaddingLeft() + (contentW - size) / 2f;
        float top = getPaddingTop() + (contentH - size) / 2f;
        // Example for a 300×300 view without padding: cell = 100, outerRadius = 25, innerRadius =
        // 12.5, dot 0 at (50, 50), dot 4 at (150, 150), dot 8 at (250, 250).
        float cell = size / 3f;
        outerRadius = cell / 4f; // 外圈半径
        innerRadius = outerRadius / 2f; // 内点半径
        // 计算点中心
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // Row-major index: i is the row and j the column, so index 5 is row 1, column 2.
                int index = i * 3 + j;
                dots[index].cx = left + j * cell + cell / 2f;
                dots[index].cy = top + i * cell + cell / 2f;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 连线绘制
        if (pattern.size() > 0) {
            linePath.reset();
            // p is the shared linePaint itself, so the colour set here stays on it; each frame
            // sets it again before drawing.
            Paint p = linePaint;
            if (mode == Mode.SUCCESS) {
                p.setColor(0xFF52C41A);
            } else if (mode == Mode.ERROR_FLASH) {
                p.setColor(0xFFFF3B30);
            } else {
                p.setColor(0xFF1890FF);
            }
            // The path joins dots in hit order, not index order.
            for (int i = 0; i < pattern.size(); i++) {
                Dot d = dots[pattern.get(i)];
                if (i == 0) {
                    linePath.moveTo(d.cx, d.cy);
                } else {
                    linePath.lineTo(d.cx, d.cy);
                }
            }
            canvas.drawPath(linePath, p);
            // 临时连线：手指当前位置
            if (drawing && pattern.size() > 0) {
                Dot last = dots[pattern.get(pattern.size() - 1)];
                canvas.drawLine(last.cx, last.cy, currentX, currentY, lineToFingerPaint);
            }
        }

        // 绘制九个点
        for (Dot d : dots) {
            Paint outerPaint, innerPaint;
            if (d.hit) {
                // Only hit dots change colour, and which colour depends on mode.
                switch (mode) {
                    case SUCCESS:
                        // Copies of the selected paints keep the fill style but switch to green,
                        // so the shared selected paints stay blue.
                        outerPaint = new Paint(outerCirclePaintSelected); outerPaint.setColor(0x3352C41A);
                        innerPaint = new Paint(innerCirclePaintSelected); innerPaint.setColor(0xFF52C41A);
                        break;
                    case ERROR_FLASH:
                        outerPaint = errorFlash ? outerCirclePaintError : outerCirclePaintDefault;
                        innerPaint = errorFlash ? innerCirclePaintError : innerCirclePaintDefault;
                        break;
                    case DRAWING:
                        outerPaint = outerCirclePaintSelected;
                        innerPaint = innerCirclePaintSelected;
                        break;
                    case IDLE:
                    default:
                        outerPaint = outerCirclePaintDefault;
                        innerPaint = innerCirclePaintDefault;
                        break;
                }
            } else {
                outerPaint = outerCirclePaintDefault;
                innerPaint = innerCirclePaintDefault;
            }
            // scale enlarges the outer and inner circles together during the hit animation.
            float r = outerRadius * d.scale;
            if (d.hit && outerPaint.getStyle() == Paint.Style.FILL) {
                canvas.drawCircle(d.cx, d.cy, r, outerPaint); // 填充外圈
            } else {
                canvas.drawCircle(d.cx, d.cy, r, outerPaint); // 描边外圈
            }
            // 内点部分
            float ir = innerRadius * d.scale;
            canvas.drawCircle(d.cx, d.cy, ir, innerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The raw action is compared without masking, so pointer-indexed actions from extra
        // fingers fall through to super.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch clears the previous pattern and any result colouring before
                // recording starts.
                resetTemp();
                drawing = true;
                mode = Mode.DRAWING;
                currentX = event.getX();
                currentY = event.getY();
                // The down position is tested too, so a gesture can select a dot without moving.
                handlePoint(currentX, currentY);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    currentX = event.getX();
                    currentY = event.getY();
                    handlePoint(currentX, currentY);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                drawing = false;
                // Copies the list into a new int array in hit order; the dots and path stay drawn
                // until a result method or resetTemp is called.
                if (listener != null && pattern.size() > 0) {
                    int[] p = new int[pattern.size()];
                    for (int i = 0; i < pattern.size(); i++) p[i] = pattern.get(i);
                    listener.onPatternDetected(p);
                }
                // 由外部决定后续（成功/错误）再调用 showResultSuccess/Error()
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * A dot counts as hit when the squared distance to its centre is at most 1.5 × outerRadius²,
     * i.e. within about 1.22 × outerRadius; with outerRadius 25 that is about 30.6 px. Only the
     * sampled point is tested, so a fast swipe with no sample near a dot leaves that dot out.
     */
    private void handlePoint(float x, float y) {
        for (int i = 0; i < dots.length; i++) {
            Dot d = dots[i];
            float dx = x - d.cx;
            float dy = y - d.cy;
            if (!d.hit && (dx * dx + dy * dy) <= (outerRadius * outerRadius * 1.5f)) {
                d.hit = true;
                pattern.add(i);
                animateDotScale(d);
                performHapticFeedback();
            }
        }
    }

    private void animateDotScale(final Dot d) {
        // Scales 1 → 1.3 → 1 over 200 ms; the overshoot interpolator can briefly carry the value
        // past these endpoints.
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 1.3f, 1f);
        animator.setDuration(200);
        animator.setInterpolator(new OvershootInterpolator());
        // Each frame writes the dot's scale and redraws the whole view.
        animator.addUpdateListener(a -> {
            d.scale = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private void performHapticFeedback() {
        // API 26 and up use VibrationEffect, and older versions use the millisecond overload; each
        // hit dot gives one 20 ms pulse.
        if (vibrator != null && vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(20);
            }
        }
    }

    /** 重置（供外部调用或用于下一次尝试） */
    public void resetTemp() {
        // Clears every hit flag and scale; a scale animation that is still running keeps writing
        // its dot's scale until it ends.
        for (Dot d : dots) {
            d.hit = false;
            d.scale = 1f;
        }
        pattern.clear();
        errorFlash = false;
        mode = Mode.IDLE;
        invalidate();
    }

    /** 成功状态显示（可配合延迟后 reset） */
    public void showResultSuccess() {
        // Keeps the hit dots and path, now drawn green; nothing in this class resets this state by
        // itself.
        mode = Mode.SUCCESS;
        errorFlash = false;
        invalidate();
    }

    /** 错误状态闪烁（失败抖动效果可在外部叠加） */
    public void showResultError() {
        mode = Mode.ERROR_FLASH;
        errorFlash = true;
        // 简单双击震动（错误提示）
        if (vibrator != null && vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Timings: wait 0 ms, vibrate 50, pause 50, vibrate 50, with amplitudes 0 and 255
                // for those segments; -1 means no repeat. This local array shadows the pattern
                // field.
                long[] pattern = {0, 50, 50, 50};
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, new int[]{0,255,0,255}, -1));
            } else {
                vibrator.vibrate(new long[]{0,50,50,50}, -1);
            }
        }
        invalidate();
        // 600ms后自动取消闪烁
        postDelayed(() -> {
            errorFlash = false;
            resetTemp();
        }, 600);
    }
}

/*
 * Builds a full-screen loading overlay: a pale background that takes clicks and focus, and a
 * vertically centred column holding a circular logo ringed by spinning coloured dots, a bold title
 * and a small loading label. The dot ring turns only while it is attached to a window, because its
 * animator is started and cancelled in the attach callbacks. dismiss fades the overlay out and
 * then removes it from its parent. Callers only construct it, add it to a container and later call
 * dismiss.
 */
package com.melvania.app;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class BrandedLoadingView extends FrameLayout {
    private final OrbitDotsView dots;

    BrandedLoadingView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(248, 246, 250));
        // Being clickable and focusable makes the overlay consume touch events, so views
        // underneath cannot be tapped while it shows.
        setClickable(true);
        setFocusable(true);

        LinearLayout center = new LinearLayout(context);
        center.setOrientation(LinearLayout.VERTICAL);
        center.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(center, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        FrameLayout logo = new FrameLayout(context);
        // The 174dp frame leaves room around the 158dp dot ring and the 108dp logo, and both are
        // centred inside it by gravity.
        center.addView(logo, new LinearLayout.LayoutParams(dp(174), dp(174)));
        dots = new OrbitDotsView(context);
        logo.addView(dots, new LayoutParams(dp(158), dp(158), Gravity.CENTER));

        ImageView image = new ImageView(context);
        image.setImageResource(R.drawable.original_loader_logo);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        image.setPadding(dp(9), dp(9), dp(9), dp(9));
        GradientDrawable plate = new GradientDrawable();
        plate.setShape(GradientDrawable.OVAL);
        plate.setColor(Color.WHITE);
        plate.setStroke(dp(1), Color.rgb(232, 223, 239));
        image.setBackground(plate);
        // Clipping to the outline trims the image to its oval background, so the content and the
        // elevation shadow follow a circle.
        image.setClipToOutline(true);
        image.setElevation(dp(10));
        logo.addView(image, new LayoutParams(dp(108), dp(108), Gravity.CENTER));

        TextView title = new TextView(context);
        title.setText("MAPLE INK STUDIO");
        title.setTextColor(Color.rgb(50, 27, 67));
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setLetterSpacing(.08f);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(8);
        center.addView(title, titleParams);

        TextView label = new TextView(context);
        label.setText("Loading…");
        label.setTextColor(Color.rgb(120, 109, 128));
        label.setTextSize(12);
        label.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = dp(7);
        center.addView(label, labelParams);
    }

    /**
     * Draws the dots in a fixed layout and spins the whole view through its rotation property,
     * rather than changing what onDraw paints on each frame.
     */
    private static final class OrbitDotsView extends View {
        /**
         * One colour per dot, so the array length sets the dot count and their spacing: 8 entries
         * give 360 / 8 = 45 degrees between dots.
         */
        private static final int[] COLORS = {
                Color.rgb(90, 43, 145), Color.rgb(225, 35, 131), Color.rgb(244, 197, 35),
                Color.rgb(24, 154, 105), Color.rgb(15, 151, 190), Color.rgb(90, 43, 145),
                Color.rgb(225, 35, 131), Color.rgb(244, 197, 35)
        };

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Animates View.ROTATION from 0 to 360 degrees, so the view itself turns while onDraw
         * always paints the same static arrangement.
         */
        private final ObjectAnimator rotation = ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f);

        OrbitDotsView(Context context) {
            super(context);
            rotation.setDuration(1350);
            // Linear interpolation with infinite repeats gives a full turn every 1350 ms at
            // constant speed, with no easing pause at the wrap from 360 back to 0.
            rotation.setRepeatCount(ObjectAnimator.INFINITE);
            rotation.setInterpolator(new LinearInterpolator());
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            rotation.start();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Cancelling on detach stops the infinite animator from running after the view leaves
            // the window; attaching again restarts it from 0.
            rotation.cancel();
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            // The 11dp inset keeps the largest dot, 5.2dp in radius, inside the bounds: on a 158dp
            // square the orbit radius is 79 - 11 = 68dp.
            float radius = Math.min(getWidth(), getHeight()) / 2f - dp(11);
            for (int i = 0; i < COLORS.length; i++) {
                // Subtracting pi/2 puts dot 0 at the top. Angles grow clockwise because screen y
                // points down; for example, i = 2 gives pi/2 - pi/2 = 0, the rightmost point.
                double angle = (Math.PI * 2 * i / COLORS.length) - Math.PI / 2;
                paint.setColor(COLORS[i]);
                // Opacity drops by 17 per dot, from 255 at dot 0 to 136 at dot 7, giving a graded
                // ring that meets the larger dot 0.
                paint.setAlpha(255 - i * 17);
                canvas.drawCircle(cx + (float) Math.cos(angle) * radius, cy + (float) Math.sin(angle) * radius,
                        dp(i == 0 ? 5.2f : 4.2f), paint);
            }
        }

        /**
         * Float variant used for drawing sizes. Unlike the outer dp it does not round, so the 5.2
         * and 4.2 radii keep their fractional pixels.
         */
        float dp(float value) { return value * getResources().getDisplayMetrics().density; }
    }

    /**
     * Rounds to whole pixels for layout params, padding and stroke widths; at density 2.0, dp(9)
     * gives 18.
     */
    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Cancelling first means a repeated call restarts the 220 ms fade from the current alpha,
     * instead of running alongside an earlier animation.
     */
    void dismiss() {
        animate().cancel();
        animate().alpha(0f).setDuration(220).withEndAction(() -> {
            // The parent check makes the end action do nothing if the overlay was already
            // detached.
            if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        }).start();
    }
}

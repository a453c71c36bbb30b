/*
 * Draws a frosted-glass bar by copying a quarter-resolution snapshot of the backdrop view lying
 * under it into a bitmap. The bitmap is shown in an ImageView that is blurred on API 31+ and also
 * refracted by a runtime shader on API 33+, and a translucent gradient view is laid on top. Layout
 * changes rebuild the effects when the size changes and schedule a recapture. updateBackdrop()
 * merges bursts of requests into one delayed capture, and detaching cancels any capture still
 * pending.
 */
package app.prinero;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RenderEffect;
import android.graphics.RuntimeShader;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

final class GlassBar extends FrameLayout {
    private final View backdrop;
    private final int baseColor;
    private final ImageView reflection;
    private final int[] navPosition = new int[2], backdropPosition = new int[2];
    private final boolean reflective;
    private RenderEffect blur;
    private final float density;
    private Bitmap sample;
    /**
     * While this is true a capture is already posted, so further requests are ignored until it
     * runs.
     */
    private boolean capturePending;
    private final Runnable capture = () -> { capturePending = false; captureBackdrop(); };

    /**
     * The normal runs from -1 to 1 across the bar; the edge term is 0 in the middle and rises
     * toward 1 near the borders, so only the rim is pulled inward by up to bend pixels. The clamp
     * keeps each sample half a pixel inside the image.
     */
    private static final String LENS = String.join("\n",
            "uniform shader backdrop;",
            "uniform float2 dimensions;",
            "uniform float bend;",
            "half4 main(float2 point) {",
            "    float2 normal = 2.0 * point / dimensions - 1.0;",
            "    float edge = smoothstep(0.40, 0.98, max(abs(normal.x), abs(normal.y)));",
            "    float2 refracted = point - bend * edge * normal;",
            "    return backdrop.eval(clamp(refracted, float2(0.5), dimensions - 0.5));",
            "}");

    GlassBar(Context context, View backdrop, Palette palette, int radius, int glassMode, float density) {
        super(context);
        this.backdrop = backdrop;
        // Mode 0 turns off snapshot capture and uses a flat panel colour; any other mode reflects
        // the backdrop.
        reflective = glassMode != 0;
        this.density = density;
        baseColor = palette.bg;
        setBackground(outline(palette.bg, radius, 0x42FFFFFF, density));
        setClipToOutline(true);
        setElevation(11 * density);

        reflection = new ImageView(context);
        reflection.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(reflection, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (reflective) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                blur = RenderEffect.createBlurEffect(14 * density, 14 * density, Shader.TileMode.CLAMP);
                reflection.setRenderEffect(blur);
            }
        }

        View material = new View(context);
        // The alpha byte is cleared so that each gradient stop below can OR in its own alpha.
        int materialColor = palette.panel & 0x00FFFFFF;
        GradientDrawable materialShape = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                glassMode == 0 ? new int[]{palette.panel, palette.panel}
                        : glassMode == 2 ? new int[]{0x96000000 | materialColor, 0x66000000 | materialColor, 0xA8000000 | (palette.bg & 0x00FFFFFF)}
                        : new int[]{0xD3000000 | materialColor, 0x98000000 | materialColor, 0xE3000000 | (palette.bg & 0x00FFFFFF)});
        materialShape.setCornerRadius(radius);
        materialShape.setStroke(Math.max(1, Math.round(density)), 0x35FFFFFF);
        material.setBackground(materialShape);
        // This view is added after the reflection, so it draws on top of it.
        addView(material, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        addOnLayoutChangeListener((ignoredView, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left;
            int height = bottom - top;
            // The shader uniforms depend on the size, so the effect is rebuilt only when the size
            // changes, while the snapshot is refreshed after every layout.
            if (width != oldRight - oldLeft || height != oldBottom - oldTop) updateOptics(width, height);
            updateBackdrop();
        });
    }

    private void updateOptics(int width, int height) {
        // blur is non-null only for reflective bars on API 31+, so this also returns early for
        // mode 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || width <= 0 || height <= 0 || blur == null) return;
        try {
            RuntimeShader lensShader = new RuntimeShader(LENS);
            lensShader.setFloatUniform("dimensions", width, height);
            lensShader.setFloatUniform("bend", 8 * density);
            RenderEffect lens = RenderEffect.createRuntimeShaderEffect(lensShader, "backdrop");
            // The inner effect runs first, so the snapshot is blurred and then refracted by the
            // lens.
            reflection.setRenderEffect(RenderEffect.createChainEffect(lens, blur));
        } catch (RuntimeException ignored) {
            // The lens shader failed; fall back to the plain blur.
            reflection.setRenderEffect(blur);
        }
    }

    private static GradientDrawable outline(int color, int radius, int stroke, float density) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(radius);
        shape.setStroke(Math.max(1, Math.round(density)), stroke);
        return shape;
    }

    void updateBackdrop() {
        if (!reflective || Build.VERSION.SDK_INT < Build.VERSION_CODES.S || capturePending) return;
        capturePending = true;
        // The 45 ms delay lets a series of calls, such as those from scrolling, end in a single
        // capture.
        postDelayed(capture, 45);
    }

    private void captureBackdrop() {
        if (!isAttachedToWindow() || getWidth() <= 0 || getHeight() <= 0) return;
        // The bitmap is a quarter of the bar's size in each dimension, never less than 1; for
        // example 400x120 becomes 100x30.
        int width = Math.max(1, getWidth() / 4), height = Math.max(1, getHeight() / 4);
        if (sample == null || sample.getWidth() != width || sample.getHeight() != height) {
            sample = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            reflection.setImageBitmap(sample);
        }
        getLocationInWindow(navPosition);
        backdrop.getLocationInWindow(backdropPosition);
        // Areas that the backdrop does not cover keep the bar's own background colour.
        sample.eraseColor(baseColor);
        Canvas canvas = new Canvas(sample);
        canvas.scale((float) width / getWidth(), (float) height / getHeight());
        // The offset is in unscaled pixels because the scale was applied first; for example, a bar
        // at y=1800 over a backdrop at y=0 shifts the drawing up by 1800 so that the strip under
        // the bar lands at the origin.
        canvas.translate(backdropPosition[0] - navPosition[0], backdropPosition[1] - navPosition[1]);
        backdrop.draw(canvas);
        reflection.invalidate();
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(capture);
        // Clearing the flag lets the next updateBackdrop() after reattachment post a new capture.
        capturePending = false;
        super.onDetachedFromWindow();
    }
}

/*
 * Sizes a single video child from a requested height, or from the space available and the video
 * aspect, then uses view transforms to scale it up to fill the viewport. configure stores the
 * settings and asks for layout only when something changed. onMeasure fixes the child's pixel
 * size, and onLayout places it at the origin, scales it uniformly to fit, or on each axis
 * separately when stretch is on, and centres it with translations.
 */
package app.prinero;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

final class VideoViewport extends ViewGroup {
    private int targetHeight;
    private boolean stretch;
    private double aspect = 16.0 / 9.0;

    VideoViewport(Context context) {
        super(context);
    }

    void configure(int requestedHeight, boolean stretchEnabled, double videoAspect) {
        // Uses exact comparison, so only an identical triple skips the relayout.
        if (requestedHeight == targetHeight && stretchEnabled == stretch && videoAspect == aspect) {
            return;
        }
        targetHeight = requestedHeight;
        stretch = stretchEnabled;
        aspect = videoAspect;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(width, height);

        int drawableHeight = targetHeight > 0
                ? targetHeight
                : (int) Math.round(Math.min(height, width / aspect));
        // Clamping both sizes to at least 1 keeps the divisions in onLayout away from zero.
        drawableHeight = Math.max(1, drawableHeight);
        int drawableWidth = Math.max(1, (int) Math.round(drawableHeight * aspect));
        getChildAt(0).measure(
                MeasureSpec.makeMeasureSpec(drawableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(drawableHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View video = getChildAt(0);
        int sourceWidth = video.getMeasuredWidth();
        int sourceHeight = video.getMeasuredHeight();
        video.layout(0, 0, sourceWidth, sourceHeight);

        // The child keeps its measured size and is scaled to fill the viewport, centred.
        float scaleX = (float) (right - left) / sourceWidth;
        float scaleY = (float) (bottom - top) / sourceHeight;
        // Example: a 1081x608 child in a 1080x1920 viewport gives scales of 0.999 and 3.158;
        // without stretch both become 0.999, which leaves a vertical translation of about 656.
        if (!stretch) scaleX = scaleY = Math.min(scaleX, scaleY);
        video.setPivotX(0);
        video.setPivotY(0);
        video.setScaleX(scaleX);
        video.setScaleY(scaleY);
        video.setTranslationX(((right - left) - sourceWidth * scaleX) / 2f);
        video.setTranslationY(((bottom - top) - sourceHeight * scaleY) / 2f);
    }
}

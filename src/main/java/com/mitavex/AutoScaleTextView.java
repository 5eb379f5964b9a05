package com.mitavex;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.mitavex.vhservice.VHService;

/**
 * TextView that shrinks its text to fit the view width on one line. It never goes below the size
 * set with setMinTextSize.
 */
public class AutoScaleTextView extends TextView {

    // Off screen paint for refit text
    private Paint textPaint;

    // Parameters
    private float minTextSize = 12.0f;

    // Text parameters
    private float preferredTextSize;


    public AutoScaleTextView(Context context, AttributeSet attrs ) {
        super(context, attrs);
        textPaint = new Paint();
        preferredTextSize = getTextSize();

        VHService.log("preferredTextSize="+preferredTextSize);
    }

    public AutoScaleTextView(Context context, AttributeSet attrs, int defStyle ) {
        super(context, attrs, defStyle);
        textPaint = new Paint();
        preferredTextSize = getTextSize();
        VHService.log("preferredTextSize="+preferredTextSize);
    }

    public AutoScaleTextView(Context context) {
        this(context, null);
        textPaint = new Paint();
        preferredTextSize = getTextSize();
        VHService.log("preferredTextSize="+preferredTextSize);
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
    }

    /**
     * A width of 0 or less happens before layout. Nothing is done then, and onSizeChanged runs the
     * fit once the width is known. Null or empty text keeps the current size.
     */
    private void refitText(String text, int textWidth) {
        if (textWidth > 0) {
            if (text == null || text.length() == 0 )
                return;

            int availableWidth = textWidth - getPaddingLeft() - getPaddingRight();

            textPaint.set(getPaint());

            // Binary search for the largest size that fits the available width, between
            // preferredTextSize and minTextSize, which stay as they are for the next text
            float high = preferredTextSize, low = minTextSize;
            while ((high - low) > 0.5f) {
                // high is the bound that is too wide and low the bound that fits. For example, 40
                // and 12 first probe 26. The loop ends once the gap is 0.5px or less.
                float size = (high + low) / 2;
                textPaint.setTextSize(size);
                if (textPaint.measureText(text) >= availableWidth) {
                    high = size;
                } else {
                    low = size;
                }
            }
            // Applies the lower bound, the largest size known to fit. Pixels are used because both
            // bounds come from getTextSize.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, low);
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        refitText(text.toString(), this.getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only the width affects the fit, so height-only changes skip it.
        if (w != oldw) {
            refitText(this.getText().toString(), w);
        }
    }

}

/*
 * Shows the media behind a URL stored under "KEY_URL" in IntentHelper and picks the kind of view
 * from the text after the last dot of the decoded URL. Each constructor inflates media_view, adds
 * it to fill this layout and posts loadView to run later on the UI thread. jpg, png and jpeg URLs
 * become a fading ImageView. pdf URLs become the image at the URL plus ".png" in thumb mode, or
 * otherwise a WebView of the URL plus ".html" with a progress bar and a tap detector that turns
 * short touches into clicks on this view. Any other ending adds nothing.
 */
package com.mitavex;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.mitavex.vhactivity.R;
import com.mitavex.vhservice.IntentHelper;
import com.mitavex.vhservice.VHService;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Media view showing an image or a web page for the current URL
 */
public class MediaView extends RelativeLayout {

    /**
     * Applied to each ImageView as it is created, so it has to be set before the posted loadView
     * runs.
     */
    ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    /**
     * Read only for pdf URLs. Because loadView is posted, a call made in the same UI-thread step
     * as the constructor still takes effect.
     */
    private boolean mThumbMode = true;
    private Context mContext;
    private RelativeLayout mRelativeLayout;
    private URL mCurrentUrl;

    public MediaView(Context context) {
        super(context);

        mContext = context;
        // The URL is read once here; nothing re-reads the key later.
        mCurrentUrl = (URL) IntentHelper.getObjectForKey("KEY_URL");
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRelativeLayout = (RelativeLayout) inflater.inflate(R.layout.media_view, null);

        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mRelativeLayout, relativeLayoutParams);

        // Deferring loadView lets setScaleType and setIsThumbMode, when called right after
        // construction, apply to the views it builds.
        mRelativeLayout.post(new Runnable() {
            @Override
            public void run() {
                loadView();
            }
        });
    }

    public MediaView(Context context, boolean rounded, boolean gradient) {
        super(context);

        mContext = context;
        mCurrentUrl = (URL) IntentHelper.getObjectForKey("KEY_URL");
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRelativeLayout = (RelativeLayout) inflater.inflate(R.layout.media_view, null);

        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mRelativeLayout, relativeLayoutParams);

        mRelativeLayout.post(new Runnable() {
            @Override
            public void run() {
                loadView();
            }
        });
    }

    public MediaView(Context context, boolean rounded, boolean gradient, int cornerRadius) {
        super(context);

        mContext = context;
        mCurrentUrl = (URL) IntentHelper.getObjectForKey("KEY_URL");
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRelativeLayout = (RelativeLayout) inflater.inflate(R.layout.media_view, null);

        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mRelativeLayout, relativeLayoutParams);

        mRelativeLayout.post(new Runnable() {
            @Override
            public void run() {
                loadView();
            }
        });
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setIsThumbMode(boolean thumbMode) {
        mThumbMode = thumbMode;
    }

    private void loadImageView(String filename) {

        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(scaleType);

        AQuery aq = new AQuery(mContext);
        ImageOptions options = new ImageOptions();
        options.fileCache = true;
        options.animation = AQuery.FADE_IN;
        // The ImageView was just created and has not been laid out, so this width is 0.
        options.targetWidth = imageView.getWidth();
        aq.id(imageView).image(filename, options);
        mRelativeLayout.addView(imageView, relativeLayoutParams);

        VHService.logE("Media View URL:" + mCurrentUrl.toString(), null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebView(String filename, boolean isHTML) {
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        WebView webView = new WebView(mContext);
        webView.setClickable(false);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setUseWideViewPort(true);
        // A 1 percent initial scale is clamped to the smallest allowed zoom, and with the wide
        // viewport the page opens zoomed out to its full width.
        webView.setInitialScale(1);
        // loadView passes only false, so the string is loaded as a URL. The other branch treats
        // the string as HTML markup with no base URL.
        if (!isHTML) {
            webView.loadUrl(filename);

        } else {
            String mimeType = "text/html";
            String encoding="utf-8";
            webView.loadDataWithBaseURL(null, filename, mimeType, encoding, null);
        }

        final MediaView mediaView = this;

        // Treat a short touch without movement as a click on this view
        webView.setOnTouchListener(new OnTouchListener() {
            private float startX = 0;
            private float startY = 0;
            private float endX = 0;
            private float endY = 0;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        startX = motionEvent.getX();
                        startY = motionEvent.getY();
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        endX = motionEvent.getX();
                        endY = motionEvent.getY();
                        // The straight-line distance between the down and up points. For example,
                        // down at (100,100) and up at (106,108) gives sqrt(36+64) = 10, which is
                        // not under 10, so no click is sent.
                        float distance = (float)Math.sqrt((Math.abs(startX-endX)*Math.abs(startX-endX))+(Math.abs(startY-endY)*Math.abs(startY-endY)));
                        VHService.log("Distance:"+distance);
                        if(distance < 10){
                            mediaView.performClick();
                        }

                        break;
                    }
                }
                // Returning false leaves the event to the WebView, so its scrolling and zoom keep
                // working alongside the click detection.
                return false;
            }
        });

        mRelativeLayout.addView(webView, relativeLayoutParams);

        final ProgressBar progressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
        RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        mRelativeLayout.addView(progressBar, progressBarLayoutParams);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Any value below 100 makes the bar visible. At 100 its alpha fades to 0 over 1000
                // ms, but its visibility is left unchanged.
                if (progress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(progress);

                if (progress == 100) {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(progressBar, "alpha", 0.0f);
                    animator.setDuration(1000);
                    animator.start();
                }
            }
        });
    }

    private void loadView() {
        try {
            String urlString = URLDecoder.decode(mCurrentUrl.toString(), "UTF-8");

            // Splitting on dots keeps any query after the extension, so a/menu.pdf?v=2 ends in
            // "pdf?v=2". That is why the checks use startsWith rather than equals. A URL with no
            // dot yields the whole string.
            String[] fileNameSplit = urlString.split("\\.");
            String fileType = fileNameSplit[fileNameSplit.length - 1];

            if (fileType.toLowerCase().startsWith("jpg")
                    || fileType.toLowerCase().startsWith("png")
                    || fileType.toLowerCase().startsWith("jpeg")) {
                loadImageView(mCurrentUrl.toString());
            } else if (fileType.toLowerCase().startsWith("pdf")) {
                if (mThumbMode) {
                    // The suffix is added to the decoded string, so a/menu.pdf becomes
                    // a/menu.pdf.png. The image branch above passes the undecoded URL instead.
                    urlString += ".png";
                    loadImageView(urlString);
                } else {
                    // The non-thumb path loads a/menu.pdf.html in a WebView, which also gets the
                    // progress bar and the click detector.
                    urlString += ".html";
                    VHService.log("MediaView urlString:" + urlString);
                    loadWebView(urlString, false);
                }
            }
        } catch (UnsupportedEncodingException e) {
            // A decoding failure only prints the stack trace, and no media view is added.
            e.printStackTrace();
        }
    }

}

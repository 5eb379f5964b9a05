package com.mitavex.vhactivity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.mitavex.vhservice.VHService;

/**
 * Dialog whose only content is a spinning ProgressBar. The title is set, and every overload
 * accepts a message that is not shown.
 */
public class VHProgressDialog extends Dialog {

    public VHProgressDialog(Context context) {
        super(context, R.style.style_progress_dialog);
    }

    /**
     * The boolean only selects this constructor. Its value is never read, so the transparent style
     * is used even for false.
     */
    public VHProgressDialog(Context context, boolean isTransparent) {
        super(context, R.style.TransDialog);
    }

    /**
     * Display a simple progress dialog.  Just call this statically.
     *
     * @param activity The parent context.
     * @param title The dialog title.
     * @param message Currently not displayed.
     * @return The progress dialog.
     */
    static public VHProgressDialog show(Context activity,
                                        CharSequence title,
                                        CharSequence message)
    {
        // Shortest form: not cancellable, with no cancel listener.
        return show(activity, title, message, false);
    }

    /**
     * Display a simple progress dialog.  Just call this statically.
     *
     * @param context The parent context.
     * @param title The dialog title.
     * @param message Currently not displayed.
     * @param indeterminate
     * @return The progress dialog.
     */
    static public VHProgressDialog show(Context context,
                                        CharSequence title,
                                        CharSequence message,
                                        boolean indeterminate)
    {
        return show(context, title, message, indeterminate, false, null);
    }

    /**
     * Display a simple progress dialog.  Just call this statically.
     *
     * @param context The parent context.
     * @param title The dialog title.
     * @param message Currently not displayed.
     * @param indeterminate
     * @param cancellable
     * @return The progress dialog.
     */
    static public VHProgressDialog show(Context context,
                                        CharSequence title,
                                        CharSequence message,
                                        boolean indeterminate,
                                        boolean cancellable)
    {
        // Same as the full overload with no cancel listener, so a cancel closes the dialog without
        // a callback.
        return show(context, title, message, indeterminate, cancellable, null);
    }

    /**
     * Display a simple progress dialog.  Just call this statically.
     *
     * @param context The parent context.
     * @param title The dialog title.
     * @param message Currently not displayed.
     * @param indeterminate
     * @param cancellable
     * @param cancelListener
     * @return The progress dialog.
     */
    static public VHProgressDialog show(Context context,
                                        CharSequence title,
                                        CharSequence message,
                                        boolean indeterminate,
                                        boolean cancellable,
                                        DialogInterface.OnCancelListener cancelListener )
    {
        // Always uses the standard progress style; showTransparent is the variant with the
        // transparent style.
        VHProgressDialog dialog = new VHProgressDialog( context );

        dialog.setTitle(title);

        dialog.setCancelable(cancellable);
        // A null listener is passed straight through and simply means no callback on cancel.
        dialog.setOnCancelListener(cancelListener);

        /* The message is currently not displayed. */
        if (message != null && message.length() > 0) {

        }

        // The ProgressBar is added as the only content view and sized to wrap its content.
        dialog.addContentView( new ProgressBar( context ), new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );

        // A failure to show is logged and swallowed, so callers still get the dialog back and
        // cannot assume it is on screen.
        try {
            dialog.show();
        }
        catch(Exception e) {
            VHService.logE(e);
        }

        return dialog;
    }

    static public VHProgressDialog showTransparent(Context activity,
                                                   CharSequence title,
                                                   CharSequence message,
                                                   boolean indeterminate,
                                                   boolean cancellable,
                                                   DialogInterface.OnCancelListener cancelListener) {
        // Uses the transparent style through the two-argument constructor; otherwise it builds the
        // dialog the same way as show().
        VHProgressDialog dialog = new VHProgressDialog( activity, true );

        dialog.setTitle(title);

        dialog.setCancelable(cancellable);
        dialog.setOnCancelListener(cancelListener);

        /* The message is currently not displayed. */
        if (message != null && message.length() > 0) {

        }

        dialog.addContentView( new ProgressBar( activity ), new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );

        // Unlike show(), a failure here is not caught and reaches the caller.
        dialog.show();

        return dialog;
    }

}

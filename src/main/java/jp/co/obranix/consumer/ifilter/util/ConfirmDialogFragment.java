/*
 * Shows a confirmation AlertDialog built from values packed into the fragment's arguments, and
 * reports how it closed to a Callback host. Builder gathers texts and flags, and
 * build(requestCode) writes them into a Bundle under fixed string keys. onCreateDialog reads the
 * same keys back, so renaming a key on one side means renaming it on the other. onAttach resolves
 * the Callback before any dialog exists. The click and cancel handlers then pass it the stored
 * request code, a result code (3 for positive, 2 for negative, 0 for cancel) and the nested "args"
 * Bundle.
 */
package jp.co.obranix.consumer.ifilter.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import app.core.AppContext;

public class ConfirmDialogFragment extends androidx.fragment.app.DialogFragment {

    /**
     * Gets the request code given to build, one of the result codes 3, 2 or 0, and the Bundle
     * stored under "args", which is null when the Builder's args field was never assigned.
     */
    public interface Callback {
        /**
         * メッセージダイアログの処理結果
         */
        void onDialogResult(int requestCode, int resultCode, Bundle args);
    }

    public static class Builder {
        /**
         * -1 means no icon: onCreateDialog skips setIcon for this value, and skips
         * setIconAttribute when iconAttr is also -1.
         */
        int icon = -1;
        int iconAttr = -1;
        String title, message;
        /**
         * Default labels are the platform OK and Cancel strings, read through AppContext.context
         * when the Builder is created, so that context must already be set by then.
         */
        String positiveText = AppContext.context.getString(android.R.string.ok);
        String negativeText = AppContext.context.getString(android.R.string.cancel);
        boolean cancelable = true;
        /**
         * Theme resource used to wrap the activity context; -1 keeps the activity's own theme.
         */
        int style = -1;
        Bundle args;

        /**
         * Cancelable is set on the fragment itself, not in the Bundle; every other setting goes
         * through setArguments so onCreateDialog can read it back.
         */
        public ConfirmDialogFragment build(int requestCode) {
            Bundle args = new Bundle();
            args.putInt("requestCode", requestCode);
            args.putInt("icon", icon);
            args.putInt("iconAttr", iconAttr);
            args.putString("title", title);
            args.putString("message", message);
            args.putString("positive", positiveText);
            args.putString("negative", negativeText);
            args.putInt("style", style);
            args.putBundle("args", this.args);
            ConfirmDialogFragment fragment = new ConfirmDialogFragment();
            fragment.setCancelable(cancelable);
            fragment.setArguments(args);
            return fragment;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setIconAttribute(int iconAttr) {
            this.iconAttr = iconAttr;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int icon = requireArguments().getInt("icon");
        final int iconAttr = requireArguments().getInt("iconAttr");
        final String title = requireArguments().getString("title");
        final String message = requireArguments().getString("message");
        final String positiveText = requireArguments().getString("positive");
        final String negativeText = requireArguments().getString("negative");
        int style = requireArguments().getInt("style");
        final Bundle args = requireArguments().getBundle("args");
        // Any style other than -1 wraps the activity in a ContextThemeWrapper, so the AlertDialog
        // built on that context takes the given theme.
        final Context context = (style != -1)? new ContextThemeWrapper(getActivity(), style) : getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        if (icon != -1) {
            builder.setIcon(icon);
        }
        if (iconAttr != -1) {
            builder.setIconAttribute(iconAttr);
        }
        // A null label leaves the button out. The Builder defaults are non-null, so this only
        // happens after setPositiveText(null) or setNegativeText(null).
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The request code is read from the arguments at click time; callback was set
                    // in onAttach, which runs before the dialog exists.
                    callback.onDialogResult(requireArguments().getInt("requestCode"), 3, args);
                }
            });
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onDialogResult(requireArguments().getInt("requestCode"), 2, args);
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached on back press or an outside touch when the dialog is cancelable and reports
        // result 0; button clicks dismiss rather than cancel, so they report only through the
        // listeners above.
        super.onCancel(dialog);
        Bundle args = requireArguments().getBundle("args");
        callback.onDialogResult(requireArguments().getInt("requestCode"), 0, args);
    }

    /**
     * Assigned in onAttach, which runs before onCreateDialog, so the listeners and onCancel use it
     * without a null check.
     */
    private Callback callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The object from getTargetFragment() is tried first, then getActivity(). Whichever is found must implement
        // Callback, so a wrong host fails when the dialog attaches rather than at the first click.
        Object fragmentOrActivity = getTargetFragment();
        if (fragmentOrActivity == null) {
            fragmentOrActivity = getActivity();
        }
        if (fragmentOrActivity != null && fragmentOrActivity instanceof Callback) {
            callback = (Callback) fragmentOrActivity;
        } else {
            throw new ClassCastException("called from activity or fragment not implemented Callback.");
        }
    }
}

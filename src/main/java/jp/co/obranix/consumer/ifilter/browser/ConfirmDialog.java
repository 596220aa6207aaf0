/*
 * Shows a yes/no style alert as a fragment and reports the choice back to the hosting activity
 * through ConfirmDialogListener. Callers configure it with the nested Builder, whose build packs
 * every setting into the fragment arguments. onCreateDialog reads those arguments back to make the
 * AlertDialog. Each button press or cancellation sends the stored request code with a RESULT_
 * constant to the activity.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import app.core.AppContext;

public class ConfirmDialog extends DialogFragment {

	public static final int RESULT_CANCEL = 0;
	public static final int RESULT_NEUTRAL = 1;
	public static final int RESULT_NEGATIVE = 2;
	public static final int RESULT_POSITIVE = 3;

	private static final String REQUEST_CODE = "requestCode";
	private static final String DIALOG_ICON = "icon";
	private static final String DIALOG_ICON_ATTR = "iconAttr";
	private static final String DIALOG_TITLE = "title";
	private static final String DIALOG_MESSAGE = "message";
	private static final String DIALOG_POSITIVE = "positive";
	private static final String DIALOG_NEGATIVE = "negative";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// getActivity() already returns the attached activity here, so a host that cannot receive
		// results fails at attach time instead of at the first button press or cancel.
		if (!(getActivity() instanceof ConfirmDialogListener)) {
			throw new ClassCastException("called from activity not implemented ConfirmDialogListener.");
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		ConfirmDialogListener listener = (ConfirmDialogListener)getActivity();
		// This runs only on cancellation, such as back or an outside tap while cancelable; the
		// request code comes from the arguments set in build, letting one host tell several
		// dialogs apart.
		listener.onConfirmDialogResult(getArguments().getInt(REQUEST_CODE), RESULT_CANCEL);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int iconResId = getArguments().getInt(DIALOG_ICON);
		int iconAttr = getArguments().getInt(DIALOG_ICON_ATTR);
		String title = getArguments().getString(DIALOG_TITLE);
		String message = getArguments().getString(DIALOG_MESSAGE);
		String positive = getArguments().getString(DIALOG_POSITIVE);
		String negative = getArguments().getString(DIALOG_NEGATIVE);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		// -1 is the builder's marker for an icon field that was never set, so an icon is applied
		// only when a caller provided one.
		if (iconResId != -1) builder.setIcon(iconResId);
		if (iconAttr != -1) builder.setIconAttribute(iconAttr);
		// A null label passed to setPositive or setNegative leaves that button out entirely;
		// otherwise the default OK or Cancel label is used.
		if (positive != null) {
			builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ConfirmDialogListener listener = (ConfirmDialogListener)getActivity();
					listener.onConfirmDialogResult(getArguments().getInt(REQUEST_CODE), RESULT_POSITIVE);
				}
			});
		}
		if (negative != null) {
			builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ConfirmDialogListener listener = (ConfirmDialogListener)getActivity();
					listener.onConfirmDialogResult(getArguments().getInt(REQUEST_CODE), RESULT_NEGATIVE);
				}
			});
		}
		return builder.create();
	}



	public static class Builder {
		int mIcon = -1;
		int mIconAttr = -1;
		String mTitle;
		String mMessage;
		/**
		 * These defaults are read from AppContext.context when the builder is created, so that
		 * context must be set before any Builder is constructed.
		 */
		String mPositive = AppContext.context.getString(android.R.string.ok);
		String mNegative = AppContext.context.getString(android.R.string.cancel);
		boolean mCancelable = true;

		public Builder setCancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}

		public Builder setIcon(int iconResId) {
			mIcon = iconResId;
			return this;
		}

		public Builder setIconAttribute(int iconAttr) {
			mIconAttr = iconAttr;
			return this;
		}

		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		public Builder setNegative(String negative) {
			mNegative = negative;
			return this;
		}

		public Builder setPositive(String positive) {
			mPositive = positive;
			return this;
		}

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		/**
		 * For example, new Builder().setTitle(t).build(5) yields OK and Cancel buttons, and
		 * pressing OK calls onConfirmDialogResult(5, 3) on the host. Everything travels in the
		 * arguments bundle so that the fragment can be recreated from it.
		 */
		public ConfirmDialog build(int requestCode) {
			Bundle args = new Bundle();
			args.putInt(REQUEST_CODE, requestCode);
			args.putInt(DIALOG_ICON, mIcon);
			args.putInt(DIALOG_ICON_ATTR, mIconAttr);
			args.putString(DIALOG_TITLE, mTitle);
			args.putString(DIALOG_MESSAGE, mMessage);
			args.putString(DIALOG_POSITIVE, mPositive);
			args.putString(DIALOG_NEGATIVE, mNegative);

			ConfirmDialog confirmDialog = new ConfirmDialog();
			confirmDialog.setCancelable(mCancelable);
			confirmDialog.setArguments(args);
			return confirmDialog;
		}
	}



	public interface ConfirmDialogListener {
		void onConfirmDialogResult(int requestCode, int result);
	}

}

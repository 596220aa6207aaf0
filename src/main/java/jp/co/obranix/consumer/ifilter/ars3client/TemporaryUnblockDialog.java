/*
 * Password dialog for a temporary unblock, with a show-password checkbox and an optional keep
 * checkbox. Builder packs title, message, icon and keep-option settings into the fragment
 * arguments, which onCreateDialog reads back. OK passes the keep choice and the typed password to
 * the hosting TemporaryUnblockActivity, so the dialog must be hosted by that activity. Cancel,
 * back and the cancel button all finish the activity.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.obranix.consumer.ifilter.R;

public class TemporaryUnblockDialog extends DialogFragment {
    /**
     * Passed to unblock when OK is pressed.
     */
    private boolean keepChecked;

    private void setPasswordVisible(EditText editText, boolean visible) {
        // Changing the input type moves the cursor, so the selection is saved and restored around
        // it.
        int selectionStart = editText.getSelectionStart();
        int selectionEnd = editText.getSelectionEnd();
        editText.setInputType(visible ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setSelection(selectionStart, selectionEnd);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or an outside touch closes the host activity as well as the dialog.
        getActivity().finish();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // -1 marks an unset icon or attribute, matching the Builder defaults.
        int icon = getArguments().getInt("icon");
        int iconAttr = getArguments().getInt("icon_attr");
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        boolean showKeepOption = getArguments().getBoolean("show_keep_option");
        final View view = getActivity().getLayoutInflater().inflate(R.layout.layout_temporary_unblock, null);
        if (message != null) {
            ((TextView) view.findViewById(R.id.message)).setText(message);
        }
        CheckBox showPassword = view.findViewById(R.id.show_password_check);
        // The field starts in the visibility that matches the checkbox.
        setPasswordVisible(view.findViewById(R.id.password), showPassword.isChecked());
        showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPasswordVisible(view.findViewById(R.id.password), isChecked);
            }
        });
        if (showKeepOption) {
            // The keep checkbox is shown, enabled and checked only when requested.
            CheckBox keepCheck = view.findViewById(R.id.keep_check);
            keepCheck.setVisibility(View.VISIBLE);
            keepCheck.setEnabled(true);
            keepCheck.setChecked(true);
            keepCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    keepChecked = !isChecked;
                }
            });
        } else {
            // With the keep option hidden, keep mode is always requested.
            keepChecked = true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null title falls back to the default string resource.
        if (title == null) {
            title = getString(R.string.title_temporary_unfilt);
        }
        builder.setTitle(title);
        if (icon != -1) {
            builder.setIcon(icon);
        }
        if (iconAttr != -1) {
            builder.setIconAttribute(iconAttr);
        }
        // The cast throws ClassCastException if the host is not TemporaryUnblockActivity.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((TemporaryUnblockActivity) getActivity()).unblock(keepChecked, ((EditText) view.findViewById(R.id.password)).getText().toString());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel closes the host activity, so no result is set.
                getActivity().finish();
            }
        });
        builder.setView(view);
        return builder.create();
    }

    /**
     * Null title and message mean defaults, icon and attribute start at -1, and showKeepOption is
     * false unless set; the activity passes true by default.
     */
    public static class Builder {
        String message;
        String title;
        int icon = -1;
        int iconAttr = -1;
        boolean showKeepOption;

        public TemporaryUnblockDialog build() {
            // The keys here must match the ones read in onCreateDialog.
            Bundle args = new Bundle();
            args.putInt("icon", this.icon);
            args.putInt("icon_attr", this.iconAttr);
            args.putString("title", this.title);
            args.putString("message", this.message);
            args.putBoolean("show_keep_option", this.showKeepOption);
            TemporaryUnblockDialog dialog = new TemporaryUnblockDialog();
            dialog.setArguments(args);
            return dialog;
        }

        public Builder setIcon(int iconId) {
            this.icon = iconId;
            return this;
        }

        public Builder setIconAttr(int attrId) {
            this.iconAttr = attrId;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setShowKeepOption(boolean show) {
            this.showKeepOption = show;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }
    }
}

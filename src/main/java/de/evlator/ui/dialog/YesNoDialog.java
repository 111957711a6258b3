/*
 * Builds a yes/no dialog from the popup_yes_no layout: the Builder collects an optional title,
 * message and two click listeners through chained setters, and create() inflates the layout,
 * attaches it to a new themed YesNoDialog and wires whichever of the four views the layout has. A
 * click on either button calls its listener with BUTTON_POSITIVE or BUTTON_NEGATIVE and then
 * dismisses the dialog. Title and message are copied into the views when create() runs. The
 * listeners are looked up from the builder only when a button is clicked.
 */
package de.evlator.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.evlator.bahn_base.R;
import de.evlator.model.session.Session;

/**
 * Yes/no dialog with a title and a message given by the caller. The button labels come from the
 * localised keys PIT_YES and PIT_NO.
 */
public class YesNoDialog extends Dialog {

    public YesNoDialog(Context context) {
        super(context);
    }

    /**
     * create() passes R.style.AppTheme_Dialog here; the one-argument constructor uses the
     * platform's default dialog theme.
     */
    public YesNoDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Title, message and both listeners are optional. Without a title the title view is hidden;
     * without a listener the button only dismisses.
     */
    public static class Builder {
        /**
         * Serves three uses in create(): inflating the layout, owning the dialog and looking up
         * the localised button labels.
         */
        final private Context                     context;
        private       String                      title;
        private       String                      message;
        /**
         * Both listener fields are read from the builder at click time, not at create() time, so a
         * later setPositiveButton or setNegativeButton call on the same builder changes what an
         * already created dialog does.
         */
        private       OnClickListener             positiveButtonClickListener;
        private       OnClickListener             negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(OnClickListener listener) {
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(OnClickListener listener) {
            this.negativeButtonClickListener = listener;
            return this;
        }

        public YesNoDialog create() {
            final LayoutInflater inflater = LayoutInflater.from(context);
            // The layout is inflated without a parent, so its root layout_ attributes are not
            // applied; the LayoutParams passed to addContentView below give it full width and a
            // height that wraps its content.
            final View layout = inflater.inflate(R.layout.popup_yes_no, null);

            final YesNoDialog dialog = new YesNoDialog(context, R.style.AppTheme_Dialog);
            dialog.addContentView(layout,  new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Reused for every lookup; each branch tests the id on its own, so a layout without
            // one of the ids still gets the remaining views wired.
            View view;
            // Each view is optional in the layout. A missing id is skipped.
            if ((view = layout.findViewById(R.id.popupdialog_button_yes)) != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The listener gets BUTTON_POSITIVE; the dialog is dismissed afterwards.
                        if (positiveButtonClickListener != null) {
                            positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                        // Runs after the listener, so the listener sees the dialog still showing;
                        // if the listener throws, this dismiss is not reached.
                        dialog.dismiss();
                    }
                });

                // The label is set only on a TextView (Button is one); any other view keeps the
                // layout's content but still gets the click handler.
                if (view instanceof TextView) {
                    ((TextView) view).setText(Session.getLocalizedString(context, "PIT_YES"));
                }
            }
            if ((view = layout.findViewById(R.id.popupdialog_button_no)) != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (negativeButtonClickListener != null) {
                            negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                        dialog.dismiss();
                    }
                });

                if (view instanceof TextView) {
                    ((TextView) view).setText(Session.getLocalizedString(context, "PIT_NO"));
                }
            }
            if ((view = layout.findViewById(R.id.popupdialog_title)) != null) {
                // A non-TextView title view is hidden even when a title was given, and a null or
                // "" title hides a TextView title as well.
                if (title != null && title.length() > 0 && view instanceof TextView) {
                    ((TextView) view).setText(title);
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
            }
            // A null message is passed on unchanged, and TextView shows empty text for null.
            if ((view = layout.findViewById(R.id.popupdialog_message)) != null && (view instanceof TextView)) {
                ((TextView) view).setText(message);
            }

            // As in AlarmQuestionDialog: outside touches do not cancel it, the back key does.
            dialog.setCanceledOnTouchOutside(false);

            // The dialog is returned unshown; the caller must call show().
            return dialog;
        }
    }

}

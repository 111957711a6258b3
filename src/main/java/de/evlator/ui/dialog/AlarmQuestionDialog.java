/*
 * Builds a modal yes/no dialog asking the user to confirm an alarm. The Builder collects an
 * optional listener for each button. create inflates the popup layout into a themed dialog and
 * wires the yes and no buttons to call their listener with BUTTON_POSITIVE or BUTTON_NEGATIVE,
 * then dismiss. It also fills the button and message texts with localized strings from Session,
 * skipping any view missing from the layout.
 */
package de.evlator.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.bahn_base.R;
import de.evlator.model.session.Session;
import de.evlator.ui.TextView;

public class AlarmQuestionDialog extends Dialog {

    public AlarmQuestionDialog(Context context) {
        super(context);
    }

    public AlarmQuestionDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        final private Context                     context;
        /**
         * Either listener may stay null, in which case its button only dismisses the dialog.
         */
        private       OnClickListener             positiveButtonClickListener;
        private       OnClickListener             negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setPositiveButton(OnClickListener listener) {
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(OnClickListener listener) {
            this.negativeButtonClickListener = listener;
            return this;
        }

        public AlarmQuestionDialog create() {
            final LayoutInflater inflater = LayoutInflater.from(context);

            final View layout = inflater.inflate(R.layout.popup_alarm_question, null);

            // The dialog is created before the click handlers so they can pass it to the listeners
            // and dismiss it.
            final AlarmQuestionDialog dialog = new AlarmQuestionDialog(context, R.style.AppTheme_Dialog);
            dialog.addContentView(layout,  new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            View view;
            if ((view = layout.findViewById(R.id.popupdialog_button_yes)) != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The listener runs before dismiss, so the dialog is still showing when it
                        // is called.
                        if (positiveButtonClickListener != null) {
                            positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                        dialog.dismiss();
                    }
                });

                // Only the app's own TextView class receives the localized label; any other view
                // type keeps the text from the layout.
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
            // The message is set only if the view exists and is the app's TextView.
            if ((view = layout.findViewById(R.id.popupdialog_message)) != null && (view instanceof TextView)) {
                ((TextView) view).setText(Session.getLocalizedString(context, "PIT_ALARM_ARE_YOU_SURE"));
            }

            // Touching outside does not close the dialog, so an answer comes from one of the two
            // buttons or from cancelling.
            dialog.setCanceledOnTouchOutside(false);

            return dialog;
        }
    }

}

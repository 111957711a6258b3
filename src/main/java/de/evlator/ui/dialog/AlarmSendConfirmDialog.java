/*
 * Builds a one-button dialog that reports whether an alarm call succeeded. The Builder holds a
 * success flag and an optional listener. create picks the success or failure message from Session,
 * labels the button with the localized OK text, and on click calls the listener with
 * BUTTON_POSITIVE before dismissing.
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

public class AlarmSendConfirmDialog extends Dialog {

    public AlarmSendConfirmDialog(Context context) {
        super(context);
    }

    public AlarmSendConfirmDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        final private Context       aContext;
        private       OnClickListener aNeutralButtonClickListener;
        /**
         * Defaults to false, so without setSuccessStatus the failure text is shown.
         */
        private       boolean         aSuccess;

        public Builder(Context context) {
            this.aContext = context;
        }

        public Builder setNeutralButton(OnClickListener aNeutralButtonClickListener) {
            this.aNeutralButtonClickListener = aNeutralButtonClickListener;
            return this;
        }

        public Builder setSuccessStatus(boolean success) {
            this.aSuccess = success;
            return this;
        }

        public AlarmSendConfirmDialog create() {
            final LayoutInflater inflater = LayoutInflater.from(aContext);

            final View layout = inflater.inflate(R.layout.popup_alarm_send_confirm, null);

            final AlarmSendConfirmDialog dialog = new AlarmSendConfirmDialog(aContext, R.style.AppTheme_Dialog);
            dialog.addContentView(layout,  new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            View view;
            if ((view = layout.findViewById(R.id.popupdialog_button_maybe)) != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (aNeutralButtonClickListener != null) {
                            // The click reaches the listener as BUTTON_POSITIVE, then the dialog
                            // is dismissed.
                            aNeutralButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                        dialog.dismiss();
                    }
                });

                // Only the app's own TextView class receives the localized label.
                if (view instanceof TextView) {
                    ((TextView) view).setText(Session.getLocalizedString(aContext, "PIT_OK"));
                }
            }

            if ((view = layout.findViewById(R.id.popupdialog_message)) != null && (view instanceof TextView)) {
                ((TextView) view).setText(Session.getLocalizedString(aContext, aSuccess?"PIT_ALARMCALL_SUCCESS":"PIT_ALARMCALL_FAILURE"));
            }

            // A tap outside closes the dialog without calling the listener.
            dialog.setCanceledOnTouchOutside(true);

            return dialog;
        }
    }

}

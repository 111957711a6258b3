/*
 * Builds a dialog for a network outage with one wired button. The Builder falls back to the
 * application instance when given no context. create inflates the popup layout into a themed
 * dialog and forwards clicks on the yes button to the positive listener as BUTTON_POSITIVE.
 */
package de.evlator.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.bahn_base.R;
import de.evlator.bahn_base.app.Application;

public class NetworkDownDialog extends Dialog {

	public NetworkDownDialog(Context context) {
		super(context);
	}

	public NetworkDownDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		final private Context context;
		private OnClickListener positiveButtonClickListener;
		private OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			// A null context is replaced by the application instance, so create never inflates or
			// builds the dialog from null.
			this.context = context == null ? Application.getInstance() : context;
		}

		public Builder setPositiveButton(OnClickListener listener) {
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(OnClickListener listener) {
			this.negativeButtonClickListener = listener;
			return this;
		}

		@NonNull public NetworkDownDialog create() {
			final LayoutInflater inflater = LayoutInflater.from(context);

			final View layout = inflater.inflate(R.layout.popup_networkdown, null);
			
			final NetworkDownDialog dialog = new NetworkDownDialog(context, R.style.AppTheme_Dialog);
			dialog.addContentView(layout,  new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			View view = layout.findViewById(R.id.popupdialog_button_yes);
			// Unlike the other popups, the click does not dismiss the dialog; it stays open unless
			// the listener closes it.
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (positiveButtonClickListener != null) {
						positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				}
			});

			// Touching outside does not close the dialog either.
			dialog.setCanceledOnTouchOutside(false);

			return dialog;
		}
	}

}

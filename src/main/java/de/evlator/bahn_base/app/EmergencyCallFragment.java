/*
 * Shows the emergency call screen: it inflates the layout, fills nine text views with localized
 * strings, and wires a close button and an alarm button. The alarm button opens a question dialog,
 * and only its positive button starts SessionHandler.doEmergencyCall. The listener passed in shows
 * a confirmation dialog for success or failure. Only after a success does dismissing that dialog
 * leave the screen through the activity's back handling.
 */
package de.evlator.bahn_base.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.bahn_base.R;
import de.evlator.model.session.SessionHandler;
import de.evlator.ui.dialog.AlarmQuestionDialog;
import de.evlator.ui.dialog.AlarmSendConfirmDialog;

public class EmergencyCallFragment extends AbstractFragment
{
    /**
     * Each view id is paired by index with the string key at the same position in
     * sLocalizedStringIDs, so both arrays must keep the same length and order; for example, index
     * 7 puts the "PIT_END" text into ecall_label_warning_01.
     */
    private static final int[] sViewIds = new int[]{
    	R.id.ecall_text_question,
	    R.id.ecall_text_explanation,
	    R.id.ecall_text_headline,
	    R.id.ecall_text_point_01,
	    R.id.ecall_text_point_02,
    	R.id.ecall_text_point_03,
	    R.id.ecall_text_point_04,
	    R.id.ecall_label_warning_01,
    	R.id.ecall_label_warning_02,
    };

    private static final String[] sLocalizedStringIDs = new String[]{
            "PIT_QUESTION",
            "PIT_EXPLANATION",
            "PIT_HEADLINE",
            "PIT_POINT1",
            "PIT_POINT2",
            "PIT_POINT3",
            "PIT_POINT4",
            "PIT_END",
            "PIT_END_2"
    };


    public static String			TAG = "FRAGMENT_EMERGENCY_CALL";

    public static EmergencyCallFragment newInstance()
    {
        return new EmergencyCallFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emergency_call, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View layout, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(layout, savedInstanceState);

        // Both buttons are looked up with a null check, so a layout without one of them still
        // inflates, just without that action.
        View closeButton = layout.findViewById(R.id.btn_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backPressed();
                }
            });
        }

        View alarmButton = layout.findViewById(R.id.btn_alarm);
        if (alarmButton != null) {
            alarmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    triggerAlarm();
                }
            });
        }

        // Runs after super.onViewCreated, so the texts are set on views that already belong to
        // this layout.
        fillLocalizedTexts(sViewIds, sLocalizedStringIDs);
    }

    /**
     * Leaves the screen the way the back key does, by handing off to the hosting activity.
     */
    private void backPressed() {
        getActivity().onBackPressed();
    }

    private void triggerAlarm() {
		final AlarmQuestionDialog.Builder questionBuilder = new AlarmQuestionDialog.Builder(getContext());

		questionBuilder.setPositiveButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The call reports back through this listener, which builds its dialogs from this
				// fragment's context.
				SessionHandler.doEmergencyCall(new SessionHandler.EmergencyCallListener() {
					@Override
					public void onEmergencyCallSuccess() {
						AlarmSendConfirmDialog.Builder sendConfirmBuilder = new AlarmSendConfirmDialog.Builder(EmergencyCallFragment.this.getContext());

						sendConfirmBuilder.setSuccessStatus(true);
						AlarmSendConfirmDialog sendConfirmDialog = sendConfirmBuilder.create();
						// Only the success path closes the screen, once the user dismisses the
						// confirmation; on failure the fragment stays open.
						sendConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								backPressed();
							}
						});
						sendConfirmDialog.show();
					}

					@Override
					public void onEmergencyCallFailed(@Nullable String error) {
						AlarmSendConfirmDialog.Builder sendConfirmBuilder = new AlarmSendConfirmDialog.Builder(EmergencyCallFragment.this.getContext());

						sendConfirmBuilder.setSuccessStatus(false);
						AlarmSendConfirmDialog sendConfirmDialog = sendConfirmBuilder.create();
						sendConfirmDialog.show();
					}
				});
			}
		});

		// Nothing is sent until the user picks the positive button set above.
		questionBuilder.create().show();
	}
}

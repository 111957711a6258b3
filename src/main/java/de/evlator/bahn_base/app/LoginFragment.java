/*
 * Shows a login form and checks it when the login button is pressed or the keyboard's send action
 * fires. A correct entry stores a login flag in private shared preferences, hides the keyboard and
 * asks the hosting MainActivity to refresh its menu and show the BLE fragment. A wrong entry shows
 * a localized error toast.
 */
package de.evlator.bahn_base.app;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.evlator.bahn_base.R;
import de.evlator.utils.SoftInputUtil;

public class LoginFragment extends AbstractFragment
{
    public static final String TAG = "FRAGMENT_LOGIN";

    public static final String PREFERENCES_LOGIN = "preferences_login";
    public static final String PROP_HAS_LOGIN = "prop_has_login";

    /**
     * Localized text keys matched by index to sViewIds: key 0 labels the title and key 4 the login
     * button, so both arrays must keep the same length and order.
     */
    private static final String[] sLocalizedStringIDs = new String[] {
            "PIT_CONDUCTOR_LOGIN_TITLE",
            "PIT_CONDUCTOR_LOGIN_DESCRIPTION",
            "PIT_CONDUCTOR_LOGIN_USERNAME",
            "PIT_CONDUCTOR_LOGIN_PASSWORD",
            "PIT_CONDUCTOR_LOGIN_LOGIN"
    };

    private static final int[] sViewIds = new int[] {
            R.id.conductor_login_text_title,
            R.id.conductor_login_text_description,
            R.id.abc_edittext_1,
            R.id.abc_edittext_2,
            R.id.loginBtn
    };


    private EditText aUserNameEdit;
    private EditText aPasswordEdit;

    @SuppressWarnings("unused")
    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View layout, @Nullable final Bundle savedInstanceState) {
        final View userNameView = layout.findViewById(R.id.abc_edittext_1);
        if (userNameView instanceof EditText) {
            aUserNameEdit = (EditText)userNameView;
        }
        final View passwordView = layout.findViewById(R.id.abc_edittext_2);
        if (passwordView instanceof EditText) {
            aPasswordEdit = (EditText)passwordView;
            aPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                    // Only the send action logs in. Returning handle()'s result consumes the
                    // action only on success, so after a failure the default handling still runs.
                    return actionId == EditorInfo.IME_ACTION_SEND && handle();
                }
            });
        }
        final View loginBtn = layout.findViewById(R.id.loginBtn);
        if (loginBtn != null) {
            loginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    handle();
                }
            });
        }
        fillLocalizedTexts(sViewIds, sLocalizedStringIDs);
    }

    /**
     * Returns true only after a successful login. If either field was not bound, it returns false
     * without a toast. The user name is trimmed and compared ignoring case, so ' Name ' matches
     * 'name'; the password must match exactly.
     */
    private boolean handle() {
        boolean res = false;
        if (aUserNameEdit != null && aPasswordEdit != null) {
            if (getString(R.string.conductor_login_username).equalsIgnoreCase(aUserNameEdit.getText().toString().trim())
                    && TextUtils.equals(aPasswordEdit.getText(), getString(R.string.conductor_login_password))) {
                // commit() writes synchronously, so the flag is stored before MainActivity is
                // notified.
                getActivity().getSharedPreferences(PREFERENCES_LOGIN, Context.MODE_PRIVATE).edit().putBoolean(PROP_HAS_LOGIN, true).commit();
                SoftInputUtil.hideSoftKeyboardRecursive(getView());

                if (getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).changeDaMenuBecauseDatLoginStateHasChanged();
                    ((MainActivity)getActivity()).doShowBLEFragment();
                }
                res = true;
            } else {
                Toast.makeText(getContext(), getLocalizedString("PIT_CONDUCTOR_LOGIN_ERROR"), Toast.LENGTH_SHORT).show();
            }
        }
        return res;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the field references along with the destroyed views; handle() then does nothing
        // until onViewCreated binds new fields.
        aUserNameEdit = null;
        aPasswordEdit = null;
    }
}

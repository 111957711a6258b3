package de.evlator.bahn_base.app;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import de.evlator.bahn_base.R;
import de.evlator.model.session.Session;
import de.evlator.player_library.util.Log;

import java.util.List;

/**
 * Abstract Fragment class which implements commonly used functions.
 */
@SuppressWarnings("WeakerAccess")
public abstract class AbstractFragment extends android.support.v4.app.Fragment {

    public static String TAG = "ABSTRACT_FRAGMENT";

    /**
     * If set, fragment animations are replaced by an empty animation with zero duration.
     */
    public static boolean DISABLE_ANIMATION = false;

    @Override
    public void onResume() {
        super.onResume();
        // Every resume asks a hosting MainActivity to refresh; other hosts are left alone.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).refresh();
        }
    }

    /*
     * Kapsel zum Handling des DROID's "back" Button.
     * <p>
     *
     *
     * @return TRUE wenn der Button behandelt wurde, FALSE falls das Standard-Verhalten (working activity hoch)
     * beibehalten wird.
     */
    protected boolean onBackPressed() {
        // Not handled by default, so dispatchOnBackPressed moves on to the next fragment.
        return false;
    }

    /**
     * Iteriert die Fragmente der Content-Container beginnend von oben und gibt den "back" Button an
     * sichtbare {@link AbstractFragment}s weiter.
     *
     * @return true falls ein Fragment den Button behandelt hat
     */
    protected static boolean dispatchOnBackPressed(FragmentManager fm) {
        final List<Fragment> fragments = fm.getFragments();
        if (fragments == null)
            return false;
        // get top fragment from given container
        for (int i = fragments.size() - 1; i >= 0; i--) {
            final Fragment fragment = fragments.get(i);
            if (fragment == null)
                continue;
            final int id = fragment.getId();
            // Only fragments in the three content containers take part; fragments anywhere else
            // are ignored.
            if (id == R.id.content_main || id == R.id.content_overlay || id == R.id.content_background) {
                // Important: fragment might have been removed already
                if (!fragment.isRemoving() && fragment.isVisible()) {
                    // A visible fragment that is not an AbstractFragment is skipped and does not
                    // end the search.
                    if (fragment instanceof AbstractFragment)
                        if (((AbstractFragment) fragment).onBackPressed()) {
                            return true;
                        }
                }
            }
        }
        return false;
    }

    /**
     * Ermittelt das oberste sichtbare Fragment in einem der Content-Container.
     *
     * @param fm nicht null
     * @return NULL oder das gefundene Fragment
     */
    public static Fragment getActiveFragment(FragmentManager fm) {
        final List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            for (int i = fragments.size() - 1; i >= 0; i--) {
                final Fragment fragment = fragments.get(i);
                if (fragment == null) {
                    continue;
                }
                final int id = fragment.getId();
                // Unlike dispatchOnBackPressed, the first visible match is returned whether or not
                // it is an AbstractFragment.
                if (id == R.id.content_main || id == R.id.content_overlay || id == R.id.content_background) {
                    // Fragment might have been removed already, so be sure we use the right one!
                    if (!fragment.isRemoving() && fragment.isVisible()) {
                        return fragment;
                    }
                }
            }
        }
        return null; // container not found
    }

    @Nullable
    public static Fragment getFragmentFromContainer(FragmentManager fm, @IdRes int containerId) {
        final List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            for (int i = fragments.size() - 1; i >= 0; i--) {
                final Fragment fragment = fragments.get(i);
                if (fragment == null) {
                    continue;
                }
                final int id = fragment.getId();
                if (id == containerId) {
                    // Fragment might have been removed already, so be sure we use the right one!
                    if (!fragment.isRemoving() && fragment.isVisible()) {
                        return fragment;
                    }
                }
            }
        }
        return null; // container not found
    }

    /**
     * Methode die dem Aufrufer mitteilt ob ein Fragment "InfoFlaps" anzeigen möchte
     *
     * @return true falls das Fragment die Info-Flaps visible sehen möchte
     */
    public boolean isFragmentWantShowInfoFlap() {
        return false; // Kein InfoFlap möglich
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation;

        // A non-null animation with zero duration replaces whatever transition the transaction
        // set, so fragment changes appear at once.
        if (DISABLE_ANIMATION) {
            animation = new Animation() {
            };
            animation.setDuration(0);
        } else {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }

        return animation;
    }

    /*****************************************************************************
     *
     * Localization - Session(Intersection) based
     *
     *****************************************************************************/
    /**
     * NULL falls das Fragment keinen {@link Context} hat
     *
     * @param textId die Unique-Kennung für einen bestimmten Text
     */
    @Nullable
    protected String getLocalizedString(@NonNull String textId) {
        Context context = getContext();
        return context != null ? Session.getLocalizedString(context, textId) : null;
    }

    /**
     * Diese Methode übernimmt die Intersection-basierte Befüllung der Views mit den übergebenen IDs.
     * <p>
     * Zu jeder View-ID wird der Text mit der Kennung an gleicher Stelle über
     * {@link Session#getLocalizedString(Context, String)} ermittelt und als Hint (EditText) bzw. Text (TextView) gesetzt.
     */
    protected void fillLocalizedTexts(@NonNull int[] viewIds, @NonNull String[] textIds) {
        final View layout = getView();
        // Nothing is filled before the view is created or after it is destroyed.
        if (layout == null) {
            return;
        }
        final Context context = layout.getContext();
        // A length mismatch is only logged. The shorter array bounds the loop, and the extra
        // entries are ignored.
        if (viewIds.length != textIds.length) {
            Log.w(this, "Missing TextIds or ViewIds");
        }
        // View ids and text ids are paired by index and filled from the last pair to the first.
        for (int i = Math.min(viewIds.length, textIds.length) - 1; i >= 0; i--) {
            final int viewId = viewIds[i];
            View child = layout.findViewById(viewId);
            // EditText is checked first because it extends TextView; reversing the checks would
            // set its text instead of its hint.
            if (child instanceof EditText) {
                ((EditText) child).setHint(Session.getLocalizedString(context, textIds[i]));
            } else if (child instanceof TextView) {
                ((TextView) child).setText(Session.getLocalizedString(context, textIds[i]));
            }
        }
    }

}

package de.evlator.player_library.widget;

import android.app.Activity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.util.MimeTypes;

import de.evlator.player_library.R;
import de.evlator.player_library.ui.TrackSelectionDialog;

import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Lets the user choose the track group of one renderer, audio or subtitles, in a {@link TrackSelectionDialog}, and
 * applies the choice to the track selector as a selection override; for subtitles the dialog also offers "off",
 * which disables the renderer. On each new media it applies a default once: the audio and subtitle track in the
 * device's language, if there is one (otherwise the selector's own choice stays). A choice of the user is kept.
 */
class PitTrackSelectionHelper {

	private final MappingTrackSelector aSelector;
	private final TrackSelection.Factory aAdaptiveTrackSelectionFactory;
	private final TrackSelection.Factory aFixedTrackSelectionFactory = new FixedTrackSelection.Factory();

	/**
	 * Per renderer: the track groups the default was applied for.
	 */
	private final SparseArray<TrackGroupArray> aDefaultsApplied = new SparseArray<>();

	/**
	 * The player's last selections, for showing the current choice.
	 */
	private TrackSelectionArray aTrackSelections;

	/**
	 * @param pSelector the player's track selector
	 * @param pAdaptiveTrackSelectionFactory used for a chosen group with several playable tracks; null: one fixed
	 *     track (the first playable one)
	 */
	PitTrackSelectionHelper(final MappingTrackSelector pSelector, final TrackSelection.Factory pAdaptiveTrackSelectionFactory) {
		aSelector = pSelector;
		aAdaptiveTrackSelectionFactory = pAdaptiveTrackSelectionFactory;
	}

	/**
	 * Shows the choice of the renderer's track groups.
	 *
	 * @param pTitle the dialog's title; null: "Audio" or "Subtitles" by <code>pType</code>
	 * @param pType PlayerWidget.TYPE_AUDIO or PlayerWidget.TYPE_TEXT (with "off")
	 */
	void showSelectionDialog(final Activity pActivity, final CharSequence pTitle, final MappingTrackSelector.MappedTrackInfo pTrackInfo,
			final int pRendererIndex, final int pType) {
		final TrackGroupArray trackGroups = pTrackInfo.getTrackGroups(pRendererIndex);
		final ArrayList<Integer> groupIndices = new ArrayList<>();
		final ArrayList<CharSequence> labels = new ArrayList<>();
		if (pType == PlayerWidget.TYPE_TEXT) {
			groupIndices.add(-1);
			labels.add(pActivity.getString(R.string.pit_player_view_subtitles_off));
		}
		for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
			if (getPlayableTracks(pTrackInfo, pRendererIndex, groupIndex).length > 0) {
				groupIndices.add(groupIndex);
				labels.add(buildLabel(pActivity, trackGroups.get(groupIndex), groupIndex));
			}
		}
		final int checked = groupIndices.indexOf(getCurrentGroupIndex(pRendererIndex, trackGroups));

		final TrackSelectionDialog dialog = new TrackSelectionDialog(pActivity);
		dialog.setTitle(pTitle != null ? pTitle
				: pActivity.getString(pType == PlayerWidget.TYPE_TEXT ? R.string.pit_player_view_subtitles : R.string.pit_player_view_audio));
		final ListView list = new ListView(pActivity);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<>(pActivity, android.R.layout.simple_list_item_single_choice, labels));
		if (checked >= 0) {
			list.setItemChecked(checked, true);
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				applySelection(pTrackInfo, pRendererIndex, groupIndices.get(position));
				dialog.dismiss();
			}
		});
		dialog.setView(list);
		dialog.show();
	}

	/**
	 * Called at each change of the player's tracks: applies the default once for each renderer's new track groups.
	 */
	void setDefaultSelectionOnMediaStart(final MappingTrackSelector.MappedTrackInfo pTrackInfo, final TrackSelectionArray pTrackSelections) {
		aTrackSelections = pTrackSelections;
		if (pTrackInfo == null) {
			return;
		}
		for (int rendererIndex = 0; rendererIndex < pTrackInfo.length; rendererIndex++) {
			final TrackGroupArray trackGroups = pTrackInfo.getTrackGroups(rendererIndex);
			if (trackGroups.length == 0 || trackGroups.equals(aDefaultsApplied.get(rendererIndex))) {
				continue;
			}
			aDefaultsApplied.put(rendererIndex, trackGroups);
			final String mimeType = trackGroups.get(0).getFormat(0).sampleMimeType;
			if (!MimeTypes.isAudio(mimeType) && !MimeTypes.isText(mimeType)) {
				continue;
			}
			if (aSelector.getRendererDisabled(rendererIndex) || aSelector.hasSelectionOverride(rendererIndex, trackGroups)) {
				// the user has chosen for these tracks already
				continue;
			}
			final int groupIndex = findGroupInLanguage(pTrackInfo, rendererIndex, Locale.getDefault());
			if (groupIndex >= 0 && groupIndex != getCurrentGroupIndex(rendererIndex, trackGroups)) {
				applySelection(pTrackInfo, rendererIndex, groupIndex);
			}
		}
	}

	/**
	 * -1: renderer off; otherwise the group to play.
	 */
	private void applySelection(final MappingTrackSelector.MappedTrackInfo pTrackInfo, final int pRendererIndex, final int pGroupIndex) {
		if (pGroupIndex < 0) {
			aSelector.setRendererDisabled(pRendererIndex, true);
			aSelector.clearSelectionOverrides(pRendererIndex);
			return;
		}
		final int[] tracks = getPlayableTracks(pTrackInfo, pRendererIndex, pGroupIndex);
		final MappingTrackSelector.SelectionOverride override = tracks.length > 1 && aAdaptiveTrackSelectionFactory != null
				? new MappingTrackSelector.SelectionOverride(aAdaptiveTrackSelectionFactory, pGroupIndex, tracks)
				: new MappingTrackSelector.SelectionOverride(aFixedTrackSelectionFactory, pGroupIndex, tracks[0]);
		aSelector.setRendererDisabled(pRendererIndex, false);
		aSelector.setSelectionOverride(pRendererIndex, pTrackInfo.getTrackGroups(pRendererIndex), override);
	}

	/**
	 * The index of the group the renderer plays now, or -1 if it plays none.
	 */
	private int getCurrentGroupIndex(final int pRendererIndex, final TrackGroupArray pTrackGroups) {
		if (aSelector.getRendererDisabled(pRendererIndex)) {
			return -1;
		}
		final MappingTrackSelector.SelectionOverride override = aSelector.getSelectionOverride(pRendererIndex, pTrackGroups);
		if (override != null) {
			return override.groupIndex;
		}
		final TrackSelection selection = aTrackSelections != null && pRendererIndex < aTrackSelections.length
				? aTrackSelections.get(pRendererIndex) : null;
		return selection != null ? pTrackGroups.indexOf(selection.getTrackGroup()) : -1;
	}

	private static int[] getPlayableTracks(final MappingTrackSelector.MappedTrackInfo pTrackInfo, final int pRendererIndex, final int pGroupIndex) {
		final TrackGroup group = pTrackInfo.getTrackGroups(pRendererIndex).get(pGroupIndex);
		final int[] tracks = new int[group.length];
		int count = 0;
		for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
			if (pTrackInfo.getTrackFormatSupport(pRendererIndex, pGroupIndex, trackIndex) == RendererCapabilities.FORMAT_HANDLED) {
				tracks[count++] = trackIndex;
			}
		}
		final int[] result = new int[count];
		System.arraycopy(tracks, 0, result, 0, count);
		return result;
	}

	/**
	 * The first playable group whose language (a code such as "de" or a name such as "Deutsch") is the locale's, or -1.
	 */
	private static int findGroupInLanguage(final MappingTrackSelector.MappedTrackInfo pTrackInfo, final int pRendererIndex, final Locale pLocale) {
		final TrackGroupArray trackGroups = pTrackInfo.getTrackGroups(pRendererIndex);
		for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
			final String language = trackGroups.get(groupIndex).getFormat(0).language;
			if (!TextUtils.isEmpty(language) && isLanguageOf(language.trim(), pLocale)
					&& getPlayableTracks(pTrackInfo, pRendererIndex, groupIndex).length > 0) {
				return groupIndex;
			}
		}
		return -1;
	}

	private static boolean isLanguageOf(final String pLanguage, final Locale pLocale) {
		String iso3;
		try {
			iso3 = pLocale.getISO3Language();
		} catch (final MissingResourceException e) {
			iso3 = null;
		}
		return pLanguage.equalsIgnoreCase(pLocale.getLanguage()) || pLanguage.equalsIgnoreCase(iso3)
				|| pLanguage.equalsIgnoreCase(pLocale.getDisplayLanguage(pLocale))
				|| pLanguage.equalsIgnoreCase(pLocale.getDisplayLanguage(Locale.ENGLISH));
	}

	/**
	 * The locale of a two- or three-letter language code ("de", "deu").
	 */
	private static Locale toLocale(final String pCode) {
		if (pCode.length() == 3) {
			for (final String code : Locale.getISOLanguages()) {
				final Locale locale = new Locale(code);
				try {
					if (pCode.equals(locale.getISO3Language())) {
						return locale;
					}
				} catch (final MissingResourceException e) {
					// no three-letter code for this one
				}
			}
		}
		return new Locale(pCode);
	}

	/**
	 * The group's language (a language code shown by its name), else its id, else "Track n".
	 */
	private static CharSequence buildLabel(final Activity pActivity, final TrackGroup pGroup, final int pGroupIndex) {
		final Format format = pGroup.getFormat(0);
		if (!TextUtils.isEmpty(format.language)) {
			final String language = format.language.trim();
			if (language.length() <= 3 && language.equals(language.toLowerCase(Locale.US))) {
				final String name = toLocale(language).getDisplayLanguage();
				if (!TextUtils.isEmpty(name) && !name.equals(language)) {
					return name;
				}
			}
			return language;
		}
		if (!TextUtils.isEmpty(format.id)) {
			return format.id;
		}
		return pActivity.getString(R.string.pit_player_view_track_unnamed, pGroupIndex + 1);
	}
}

// Stand-in for ExoPlayer 2.5's MappingTrackSelector: maps each track group to the renderer that handles it best
// (ties: the first such renderer; groups no renderer takes at all stay unassociated), lets a subclass choose per
// renderer, and applies the renderers the user disabled and the selection overrides the user set. The result of the
// last selection is kept as MappedTrackInfo.
package com.google.android.exoplayer2.trackselection;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MappingTrackSelector extends TrackSelector {

	/**
	 * A choice that replaces the subclass's selection for one renderer and one set of track groups.
	 */
	public static final class SelectionOverride {

		public final TrackSelection.Factory factory;
		public final int groupIndex;
		public final int[] tracks;
		public final int length;

		/**
		 * @param groupIndex the index of the group in the renderer's TrackGroupArray
		 * @param tracks the indices of the chosen tracks in that group
		 */
		public SelectionOverride(TrackSelection.Factory factory, int groupIndex, int... tracks) {
			this.factory = factory;
			this.groupIndex = groupIndex;
			this.tracks = tracks;
			this.length = tracks.length;
		}

		public TrackSelection createTrackSelection(TrackGroupArray groups) {
			return factory.createTrackSelection(groups.get(groupIndex), tracks);
		}

		public boolean containsTrack(int track) {
			for (int t : tracks) {
				if (t == track) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * The track groups of each renderer, and how well the renderer handles each of their tracks.
	 */
	public static final class MappedTrackInfo {

		/** The renderer has no tracks. */
		public static final int RENDERER_SUPPORT_NO_TRACKS = 0;
		/** The renderer has tracks, but handles none of them. */
		public static final int RENDERER_SUPPORT_UNSUPPORTED_TRACKS = 1;
		/** The renderer's best tracks exceed the device's capabilities. */
		public static final int RENDERER_SUPPORT_EXCEEDS_CAPABILITIES_TRACKS = 2;
		/** The renderer can play at least one of its tracks. */
		public static final int RENDERER_SUPPORT_PLAYABLE_TRACKS = 3;

		/** The number of renderers. */
		public final int length;

		private final int[] rendererTrackTypes;
		private final TrackGroupArray[] trackGroups;
		private final int[][][] formatSupport;
		private final TrackGroupArray unassociatedTrackGroups;

		MappedTrackInfo(int[] rendererTrackTypes, TrackGroupArray[] trackGroups, int[][][] formatSupport,
				TrackGroupArray unassociatedTrackGroups) {
			this.rendererTrackTypes = rendererTrackTypes;
			this.trackGroups = trackGroups;
			this.formatSupport = formatSupport;
			this.unassociatedTrackGroups = unassociatedTrackGroups;
			this.length = trackGroups.length;
		}

		public TrackGroupArray getTrackGroups(int rendererIndex) {
			return trackGroups[rendererIndex];
		}

		/** One of RendererCapabilities.FORMAT_*. */
		public int getTrackFormatSupport(int rendererIndex, int groupIndex, int trackIndex) {
			return formatSupport[rendererIndex][groupIndex][trackIndex];
		}

		/** One of RENDERER_SUPPORT_*. */
		public int getRendererSupport(int rendererIndex) {
			int best = RendererCapabilities.FORMAT_UNSUPPORTED_TYPE;
			boolean hasTracks = false;
			for (int[] groupSupport : formatSupport[rendererIndex]) {
				for (int support : groupSupport) {
					hasTracks = true;
					best = Math.max(best, support);
				}
			}
			if (!hasTracks) {
				return RENDERER_SUPPORT_NO_TRACKS;
			} else if (best == RendererCapabilities.FORMAT_HANDLED) {
				return RENDERER_SUPPORT_PLAYABLE_TRACKS;
			} else if (best == RendererCapabilities.FORMAT_EXCEEDS_CAPABILITIES) {
				return RENDERER_SUPPORT_EXCEEDS_CAPABILITIES_TRACKS;
			}
			return RENDERER_SUPPORT_UNSUPPORTED_TRACKS;
		}

		/** The best RENDERER_SUPPORT_* among the renderers of trackType (a C.TRACK_TYPE_*). */
		public int getTrackTypeRendererSupport(int trackType) {
			int best = RENDERER_SUPPORT_NO_TRACKS;
			for (int i = 0; i < length; i++) {
				if (rendererTrackTypes[i] == trackType) {
					best = Math.max(best, getRendererSupport(i));
				}
			}
			return best;
		}

		/** The groups that no renderer takes. */
		public TrackGroupArray getUnassociatedTrackGroups() {
			return unassociatedTrackGroups;
		}
	}

	private final SparseArray<Map<TrackGroupArray, SelectionOverride>> selectionOverrides = new SparseArray<>();
	private final SparseBooleanArray rendererDisabledFlags = new SparseBooleanArray();
	private MappedTrackInfo currentMappedTrackInfo;

	public final void setRendererDisabled(int rendererIndex, boolean disabled) {
		if (rendererDisabledFlags.get(rendererIndex) != disabled) {
			rendererDisabledFlags.put(rendererIndex, disabled);
			invalidate();
		}
	}

	public final boolean getRendererDisabled(int rendererIndex) {
		return rendererDisabledFlags.get(rendererIndex);
	}

	/**
	 * Replaces the selection of renderer rendererIndex by override while the renderer has the groups groups (compared
	 * by their formats).
	 */
	public final void setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
		Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
		if (overrides == null) {
			overrides = new HashMap<>();
			selectionOverrides.put(rendererIndex, overrides);
		}
		if (!overrides.containsKey(groups) || overrides.get(groups) != override) {
			overrides.put(groups, override);
			invalidate();
		}
	}

	public final boolean hasSelectionOverride(int rendererIndex, TrackGroupArray groups) {
		final Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
		return overrides != null && overrides.containsKey(groups);
	}

	public final SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
		final Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
		return overrides != null ? overrides.get(groups) : null;
	}

	public final void clearSelectionOverride(int rendererIndex, TrackGroupArray groups) {
		final Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
		if (overrides != null && overrides.containsKey(groups)) {
			overrides.remove(groups);
			invalidate();
		}
	}

	public final void clearSelectionOverrides(int rendererIndex) {
		final Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
		if (overrides != null && !overrides.isEmpty()) {
			overrides.clear();
			invalidate();
		}
	}

	public final void clearSelectionOverrides() {
		for (int i = 0; i < selectionOverrides.size(); i++) {
			clearSelectionOverrides(selectionOverrides.keyAt(i));
		}
	}

	/** The mapping of the last selection, or null before the first. */
	public final MappedTrackInfo getCurrentMappedTrackInfo() {
		return currentMappedTrackInfo;
	}

	@Override
	public final TrackSelectionArray selectTracks(RendererCapabilities[] rendererCapabilities,
			TrackGroupArray trackGroups) throws ExoPlaybackException {
		final int rendererCount = rendererCapabilities.length;
		final List<List<TrackGroup>> rendererGroups = new ArrayList<>();
		final List<List<int[]>> rendererSupports = new ArrayList<>();
		for (int i = 0; i < rendererCount; i++) {
			rendererGroups.add(new ArrayList<TrackGroup>());
			rendererSupports.add(new ArrayList<int[]>());
		}
		final List<TrackGroup> unassociated = new ArrayList<>();
		for (int g = 0; g < trackGroups.length; g++) {
			final TrackGroup group = trackGroups.get(g);
			int bestRenderer = -1;
			int bestSupport = RendererCapabilities.FORMAT_UNSUPPORTED_TYPE;
			int[] bestTrackSupport = null;
			for (int r = 0; r < rendererCount; r++) {
				final int[] trackSupport = new int[group.length];
				int support = RendererCapabilities.FORMAT_UNSUPPORTED_TYPE;
				for (int t = 0; t < group.length; t++) {
					trackSupport[t] = rendererCapabilities[r].supportsFormat(group.getFormat(t));
					support = Math.max(support, trackSupport[t]);
				}
				if (support > bestSupport) {
					bestRenderer = r;
					bestSupport = support;
					bestTrackSupport = trackSupport;
				}
			}
			if (bestRenderer < 0) {
				unassociated.add(group);
			} else {
				rendererGroups.get(bestRenderer).add(group);
				rendererSupports.get(bestRenderer).add(bestTrackSupport);
			}
		}
		final int[] rendererTrackTypes = new int[rendererCount];
		final TrackGroupArray[] rendererTrackGroupArrays = new TrackGroupArray[rendererCount];
		final int[][][] rendererFormatSupports = new int[rendererCount][][];
		for (int r = 0; r < rendererCount; r++) {
			rendererTrackTypes[r] = rendererCapabilities[r].getTrackType();
			final List<TrackGroup> groups = rendererGroups.get(r);
			rendererTrackGroupArrays[r] = new TrackGroupArray(groups.toArray(new TrackGroup[groups.size()]));
			rendererFormatSupports[r] = rendererSupports.get(r).toArray(new int[groups.size()][]);
		}

		final TrackSelection[] selections = selectTracks(rendererCapabilities, rendererTrackGroupArrays,
				rendererFormatSupports);
		for (int r = 0; r < rendererCount; r++) {
			if (rendererDisabledFlags.get(r)) {
				selections[r] = null;
			} else {
				final SelectionOverride override = getSelectionOverride(r, rendererTrackGroupArrays[r]);
				if (override != null) {
					selections[r] = override.createTrackSelection(rendererTrackGroupArrays[r]);
				}
			}
		}
		currentMappedTrackInfo = new MappedTrackInfo(rendererTrackTypes, rendererTrackGroupArrays,
				rendererFormatSupports, new TrackGroupArray(unassociated.toArray(new TrackGroup[unassociated.size()])));
		return new TrackSelectionArray(Arrays.copyOf(selections, rendererCount));
	}

	/**
	 * Chooses a selection (or null) for each renderer.
	 *
	 * @param rendererTrackGroupArrays the groups mapped to each renderer
	 * @param rendererFormatSupports per renderer, group and track: one of RendererCapabilities.FORMAT_*
	 */
	protected abstract TrackSelection[] selectTracks(RendererCapabilities[] rendererCapabilities,
			TrackGroupArray[] rendererTrackGroupArrays, int[][][] rendererFormatSupports) throws ExoPlaybackException;
}

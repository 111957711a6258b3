package de.evlator.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;

/**
 * An ExpandableListView that can expand and collapse a group with a height animation. While a
 * group animates, its adapter shows one dummy row in place of the children, which draws the real
 * child rows and grows from 0 to their height, or shrinks to 0 before the group collapses.
 */
public class AnimatedExpandableListView extends ExpandableListView {

	private static final int ANIMATION_DURATION = 300;

	private AnimatedExpandableListAdapter aAdapter;

	public AnimatedExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		aAdapter = (adapter instanceof AnimatedExpandableListAdapter) ? (AnimatedExpandableListAdapter) adapter : null;
		if (aAdapter != null) {
			aAdapter.aListView = this;
		}
	}

	/**
	 * Expands the group, animated when its children come into view. False if it was already
	 * expanded or does not exist.
	 */
	public boolean expandGroupWithAnimation(int groupPos) {
		if (aAdapter == null) {
			return expandGroup(groupPos);
		}
		if (groupPos < 0 || groupPos >= aAdapter.getGroupCount() || isGroupExpanded(groupPos)) {
			return false;
		}
		final int groupFlatPos = getFlatListPosition(getPackedPositionForGroup(groupPos));
		if (groupFlatPos < getLastVisiblePosition() && aAdapter.getRealChildrenCount(groupPos) > 0) {
			aAdapter.startAnimation(groupPos, true);
		}
		return expandGroup(groupPos);
	}

	/**
	 * Collapses the group after its children have shrunk away, or at once when they are not in
	 * view. False if the group is not expanded, e.g. for -1.
	 */
	public boolean collapseGroupWithAnimation(int groupPos) {
		if (groupPos < 0 || !isGroupExpanded(groupPos)) {
			return false;
		}
		if (aAdapter == null || aAdapter.getRealChildrenCount(groupPos) == 0) {
			return collapseGroup(groupPos);
		}
		final int firstChildFlatPos = getFlatListPosition(getPackedPositionForChild(groupPos, 0));
		final int lastChildFlatPos = firstChildFlatPos + aAdapter.getChildrenCount(groupPos) - 1;
		if (firstChildFlatPos > getLastVisiblePosition() || lastChildFlatPos < getFirstVisiblePosition()) {
			return collapseGroup(groupPos);
		}
		aAdapter.startAnimation(groupPos, false);
		aAdapter.notifyDataSetChanged();
		return true;
	}

	/**
	 * Base for the adapters of this list. Subclasses provide the real child rows; getChildView and
	 * getChildrenCount add the dummy row of an animating group.
	 */
	public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

		private static final int CHILD_TYPE_REAL = 0;
		private static final int CHILD_TYPE_DUMMY = 1;

		// group position -> running animation
		private final SparseArray<GroupAnimation> aAnimations = new SparseArray<GroupAnimation>();

		private AnimatedExpandableListView aListView;

		public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

		public abstract int getRealChildrenCount(int groupPosition);

		/**
		 * A new animation of the group starts at the height the previous one had reached.
		 */
		private void startAnimation(int groupPosition, boolean expanding) {
			final GroupAnimation old = aAnimations.get(groupPosition);
			final GroupAnimation animation = new GroupAnimation(groupPosition, expanding);
			aAnimations.put(groupPosition, animation);
			if (old != null) {
				animation.aHeight = old.aHeight;
				animation.aStartHeight = old.aHeight;
				if (old.aAnimator != null) {
					old.aAnimator.cancel();
				}
			}
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return (aAnimations.get(groupPosition) != null) ? 1 : getRealChildrenCount(groupPosition);
		}

		@Override
		public int getChildTypeCount() {
			return 2;
		}

		@Override
		public int getChildType(int groupPosition, int childPosition) {
			return (aAnimations.get(groupPosition) != null) ? CHILD_TYPE_DUMMY : CHILD_TYPE_REAL;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			final GroupAnimation animation = aAnimations.get(groupPosition);
			if (animation == null) {
				return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
			}

			final DummyView dummy = (convertView instanceof DummyView) ? (DummyView) convertView : new DummyView(parent.getContext());
			dummy.clearViews();

			// The real rows are measured at the list's width; their heights and the dividers
			// between them give the height of the expanded group.
			final int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
			final int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, width), View.MeasureSpec.EXACTLY);
			final int dividerHeight = (parent instanceof ExpandableListView) ? ((ExpandableListView) parent).getDividerHeight() : 0;
			final int count = getRealChildrenCount(groupPosition);
			int totalHeight = 0;
			for (int i = 0; i < count; i++) {
				final View child = getRealChildView(groupPosition, i, i == count - 1, null, parent);
				final ViewGroup.LayoutParams lp = child.getLayoutParams();
				final int heightSpec = (lp != null && lp.height > 0)
						? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
						: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				child.measure(widthSpec, heightSpec);
				child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
				dummy.addFakeView(child, dividerHeight);
				totalHeight += child.getMeasuredHeight() + (i > 0 ? dividerHeight : 0);
			}

			animation.aDummy = dummy;
			if (animation.aAnimator == null) {
				animation.start(this, totalHeight);
			}
			dummy.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, animation.aHeight));
			return dummy;
		}

		/**
		 * Ends the group's animation: a collapsing group is collapsed now, and the real rows
		 * take the place of the dummy.
		 */
		private void finishAnimation(GroupAnimation animation) {
			if (aAnimations.get(animation.aGroupPosition) != animation) {
				return;
			}
			aAnimations.remove(animation.aGroupPosition);
			if (!animation.aExpanding && aListView != null) {
				aListView.collapseGroup(animation.aGroupPosition);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * The height animation of one group's dummy row.
	 */
	private static class GroupAnimation {
		final int aGroupPosition;
		final boolean aExpanding;
		int aStartHeight = -1;
		int aHeight = 0;
		DummyView aDummy;
		ValueAnimator aAnimator;

		GroupAnimation(int groupPosition, boolean expanding) {
			aGroupPosition = groupPosition;
			aExpanding = expanding;
		}

		void start(final AnimatedExpandableListAdapter adapter, int totalHeight) {
			final int from = (aStartHeight >= 0) ? aStartHeight : (aExpanding ? 0 : totalHeight);
			final int to = aExpanding ? totalHeight : 0;
			aHeight = from;
			aAnimator = ValueAnimator.ofInt(from, to);
			aAnimator.setDuration(ANIMATION_DURATION);
			aAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animator) {
					aHeight = (Integer) animator.getAnimatedValue();
					final ViewGroup.LayoutParams lp = aDummy.getLayoutParams();
					if (lp != null) {
						lp.height = aHeight;
						aDummy.requestLayout();
					}
				}
			});
			aAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animator) {
					adapter.finishAnimation(GroupAnimation.this);
				}
			});
			aAnimator.start();
		}
	}

	/**
	 * Draws the real child rows one below the other; its height is set by the animation.
	 */
	private static class DummyView extends View {
		private final ArrayList<View> aViews = new ArrayList<View>();
		private int aDividerHeight;

		DummyView(Context context) {
			super(context);
		}

		void clearViews() {
			aViews.clear();
		}

		void addFakeView(View view, int dividerHeight) {
			aViews.add(view);
			aDividerHeight = dividerHeight;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.save();
			for (View view : aViews) {
				view.draw(canvas);
				canvas.translate(0, view.getMeasuredHeight() + aDividerHeight);
			}
			canvas.restore();
		}
	}
}

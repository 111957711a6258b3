/*
 * Runs the main screen: a drawer menu built from the session's language set, a content area whose
 * pages are shown by fragments, and an optional info flap panel over the content. onCreate
 * restores the URL history and loads the newest URL or the start page, and onPostCreate then wires
 * the drawer and the expandable menu. Every page load goes through loadUrl, which builds the full
 * URL, hides floating UI and either adds a WebViewFragment or reuses the visible one, and records
 * the URL in aUrlHistory. Back handling combines the fragment back stack with that history. The
 * flap is rebuilt from Session.sFlapInfo and the active fragment whenever the observer registered
 * between onStart and onStop fires.
 */
package de.evlator.bahn_base.app;

import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.evlator.bahn_base.R;
import de.evlator.data.BaseObject;
import de.evlator.data.LanguageSet;
import de.evlator.data.MainMenu;
import de.evlator.data.Menu;
import de.evlator.data.MenuItemLanguage;
import de.evlator.data.SimCard;
import de.evlator.player_library.io.FileManager;
import de.evlator.model.AnimatedExpandableListViewAdapter;
import de.evlator.model.UrlHistoryItem;
import de.evlator.model.session.Session;
import de.evlator.model.session.SessionHandler;
import de.evlator.player_library.util.Log;
import de.evlator.ui.AbstractInfoFlapView;
import de.evlator.ui.AnimatedExpandableListView;
import de.evlator.ui.DragFrameLayout;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.TextView;
import de.evlator.ui.utils.GraphicUtils;
import de.evlator.ui.utils.ViewUtil;
import de.evlator.utils.Helper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives drag state callbacks from the DragFrameLayout that holds the classic info flap,
 * which initInfoFlap registers it for.
 */
public class MainActivity extends AbstractActivity implements DragFrameLayout.IOnDragStateChangeListener
{

	private static final boolean DEBUG_HISTORY = false;

	/**
	 * Bundle key under which aUrlHistory is written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String URL_HISTORY_KEY = "url_history_key";

	/**
	 * Selects the transaction animation in addFragment. Only ANIM_TYPE_SLIDE_VER_TOP_DOWN sets
	 * custom animations; ANIM_TYPE_NUM means none, and ANIM_TYPE_SLIDE_HOR_RIGHT_LEFT matches no
	 * case there, so it also gets none.
	 */
	public enum AnimType
	{
		ANIM_TYPE_SLIDE_VER_TOP_DOWN,
		ANIM_TYPE_SLIDE_HOR_RIGHT_LEFT,
		ANIM_TYPE_NUM;
	}

	protected DrawerLayout aDrawerLayout;
	/**
	 * X offset the main frame was last moved to by a drawer slide. Each new TranslateAnimation
	 * starts from it, so successive slide events continue from the previous position instead of
	 * jumping back to zero.
	 */
	private float lastTranslate = 0.0f;
	private View aDrawerNavigation;
	private View aMainFrame;
	private View aContentMain;

	/**
	 * Current flap state. showInfoFlap(boolean) rebuilds or removes views only when the requested
	 * state differs from this value.
	 */
	private boolean aShowInfoFlap = false;

	private AnimatedExpandableListView aDrawerMenu; // custom ListView, don't mind about that.
	/**
	 * Holds the group and child items from initNavigationFromSession. The click listeners and the
	 * logo click flip their isSelected flags in place and then rely on notifyDataSetChanged or a
	 * collapse to redraw them.
	 */
	private AnimatedExpandableListViewAdapter aNavigationAdapter;

	/**
	 * The flap view in use: the 2017 horizontal container or the classic drag_element, whichever
	 * initInfoFlap found. The animation, sound, connections and text methods all look up their
	 * views inside it.
	 */
	private View aDragContainer;

	/**
	 * Height of drag_element measured on its first layout. It is used to compute the open top
	 * margin when the flap does not slide all the way up.
	 */
	private int aDragContainerFullHeight;
	/**
	 * The top-margin animation of the flap. isInTransition reads it so that a second animation
	 * never starts while one runs.
	 */
	private ValueAnimator aAnimator;

	/**
	 * Rows and sub-menu containers read by the navigation toggle methods. Each of those methods
	 * skips its work for a container that is null.
	 */
	private ViewGroup aNavigationTopSecondary;
	private ViewGroup aNavigationTopPrimary;
	private ViewGroup aSubMenuContainer;
	private ViewGroup aSubMenuContainerPrimary;

	/**
	 * Last known orientation. onConfigurationChanged compares against it to rebuild the flap only
	 * on a real rotation, and animateDragContainer uses it to pick the open position.
	 */
	private int aCurrentOrientation;

	/**
	 * Registered in onStart and unregistered in onStop. Both a change and an invalidation
	 * recompute flap visibility from current session data.
	 */
	private final DataSetObserver aFlapInfoObserver = new DataSetObserver()
	{

		@Override
		public void onChanged()
		{
			showInfoFlap();
		}

		@Override
		public void onInvalidated()
		{
			showInfoFlap();
		}
	};

	/**
	 * Stack of loaded URLs with the newest last. Entries added by loadWebViewFragment are marked
	 * as the initial web site, and onBackPressed steps back through history only when the newest
	 * entry is not marked. Replaced from saved state in onCreate.
	 */
	@NonNull
	private ArrayList<UrlHistoryItem> aUrlHistory = new ArrayList<>();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results for REQUEST_CODE_ENABLE_BLUETOOTH are forwarded to the alarm button fragment
		// found by tag; super still receives every result.
		if (requestCode == REQUEST_CODE_ENABLE_BLUETOOTH)
		{
			FragmentManager fm = getSupportFragmentManager();
			if (fm != null)
			{
				Fragment f = fm.findFragmentByTag(AlarmButtonFragment.TAG);
				if (f != null)
				{
					f.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * If the system language changed, this instance only clears the back stack and history and
	 * restarts, without inflating a layout. Otherwise it builds the screen and loads the first
	 * page.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (Application.hasSystemLanguageChanged())
		{
			clearBackStack();
			restartActivity();
		}
		else
		{
			setContentView(R.layout.activity_main);
			aMainFrame = findViewById(R.id.main_frame);
			if (aMainFrame != null)
			{
				aContentMain = aMainFrame.findViewById(R.id.content_main);
			}
			// Captured here so that the first onConfigurationChanged can tell whether the
			// orientation really changed.
			aCurrentOrientation = getResources().getConfiguration().orientation;
			// Info flap data arrives asynchronously. Success re-evaluates visibility from the
			// session, while failure forces the flap hidden.
			SessionHandler.getInfoFlapData(new SessionHandler.InfoFlapDataListener()
			{
				@Override
				public void onInfoFlapDataSuccess()
				{
					showInfoFlap();
				}

				@Override
				public void onInfoFlapDataFailed(@Nullable String error)
				{
					showInfoFlap(false);
				}
			});
			// History is restored before the first load so that getLastUrl returns the page shown
			// before recreation instead of null.
			if (savedInstanceState != null)
			{
				ArrayList<UrlHistoryItem> parcelableArrayList = savedInstanceState.getParcelableArrayList(URL_HISTORY_KEY);
				if (parcelableArrayList != null)
				{
					aUrlHistory = parcelableArrayList;
				}
			}
			// Loads the newest restored URL, or else the session start page. Because saveUrl skips
			// a URL equal to the newest entry, a restored URL that rebuilds to itself is not added
			// to history a second time.
			loadUrl(getLastUrl() != null ? getLastUrl() : Session.getStartPage(this));

			initNavigationTop();
			// An intent extra "alarmButton" with the value "openAlarmFragment" opens the alarm
			// button fragment on top of the page just loaded.
			String stringExtra = getIntent().getStringExtra("alarmButton");
			if (stringExtra != null)
			{
				if (stringExtra.equals("openAlarmFragment"))
				{
					showAlarmButtonFragment();
				}
			}
		}
	}

	/**
	 * Logo sizing waits for the first global layout, because navTop has no height before that. The
	 * listener removes itself on its first call, so the sizing runs once per activity.
	 */
	private void initNavigationTop()
	{
		final View navTop = findViewById(R.id.navigation_top_container);
		if (navTop != null)
		{
			// Chooses between a single primary logo and a primary plus secondary logo, depending
			// on whether an additional header image is set.
			final boolean hasAddHeader = Helper.ensureValidString(Session.sAdditionalHeader);
			ViewTreeObserver vto = navTop.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					// removeGlobalOnLayoutListener is the pre-Jelly Bean name of the same removal.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
					{
						navTop.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
					else
					{
						navTop.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
					// These integer resources are percentages of the bar height. For example, a
					// bar of 120 px and a value of 60 gives (int)(120 / 100f * 60) = 72 px.
					float singleHP = getResources().getInteger(R.integer.navigation_top_logo_primary_height_single);
					float doubleHP = getResources().getInteger(R.integer.navigation_top_logo_primary_height_double);
					float secondH = getResources().getInteger(R.integer.navigation_top_logo_secondary_height);

					final int height = navTop.getHeight();
					final int singlePrimaryHeight = (int) (height / 100.0f * singleHP);
					final int doublePrimaryHeight = (int) (height / 100.0f * doubleHP);
					final int doubleSecondaryHeight = (int) (height / 100.0f * secondH);

					View logo2 = findViewById(R.id.image_logo_2);
					View logo = findViewById(R.id.image_logo);
					if (logo != null)
					{
						// A logo click returns to the start page: it clears the back stack and
						// history, loads the start page without animation, collapses every drawer
						// group, clears every group and child selection, and scrolls the menu to
						// the top.
						logo.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								clearBackStack();
								loadUrl(Session.getStartPage(view.getContext()), false);
								AnimatedExpandableListView listView = aDrawerMenu;
								AnimatedExpandableListViewAdapter adapter = aNavigationAdapter;
								if (listView != null && adapter != null)
								{
									for (int i = adapter.getGroupCount() - 1; i >= 0; i--)
									{
										if (listView.isGroupExpanded(i))
										{
											listView.collapseGroup(i);
										}
										final AnimatedExpandableListViewAdapter.GroupItem item = adapter.getGroup(i);
										if (item != null)
										{
											item.isSelected = false;
											for (AnimatedExpandableListViewAdapter.ChildItem child: item.items)
											{
												child.isSelected = false;
											}
										}
									}
									listView.setSelectionFromTop(0, 0);
								}
							}
						});
						// The ImageView and ScaleFitImageView branches run independently. Each one
						// sizes and fills a view only when its own lookup or instanceof check
						// matches.
						ImageView iv = ViewUtil.findViewByClass(logo, ImageView.class);
						if (iv != null)
						{
							LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
							lp.height = !hasAddHeader ? singlePrimaryHeight : doublePrimaryHeight;
							iv.setLayoutParams(lp);
							if (Session.sOperator != null)
							{
								Drawable drawable = GraphicUtils.getIconDrawable(iv.getContext(), Session.sOperator.getImagePath(), null, -1, -1);
								iv.setImageDrawable(drawable);
							}
						}
						// The second logo always gets the secondary height. It shows the
						// additional header image only when one is set; otherwise it is emptied
						// and set to GONE so it takes no space.
						if (logo2 instanceof ImageView)
						{
							iv = (ImageView) logo2;
							LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
							lp.height = doubleSecondaryHeight;
							iv.setLayoutParams(lp);
							if (hasAddHeader)
							{
								iv.setImageDrawable(GraphicUtils.getIconDrawable(iv.getContext(), Session.sAdditionalHeader, null, -1, -1));
								iv.setVisibility(View.VISIBLE);
							}
							else
							{
								iv.setImageDrawable(null);
								iv.setVisibility(View.GONE);
							}
						}
						ScaleFitImageView iv2 = ViewUtil.findViewByClass(logo, ScaleFitImageView.class);
						if (iv2 != null)
						{
							LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv2.getLayoutParams();
							lp.height = !hasAddHeader ? singlePrimaryHeight : doublePrimaryHeight;
							iv2.setLayoutParams(lp);
							if (Session.sOperator != null)
							{
								Drawable drawable = GraphicUtils.getIconDrawable(iv2.getContext(), Session.sOperator.getImagePath(), null, -1, -1);
								iv2.setImageDrawable(drawable);
							}
						}
						if (logo2 instanceof ScaleFitImageView)
						{
							iv2 = (ScaleFitImageView) logo2;
							LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv2.getLayoutParams();
							lp.height = doubleSecondaryHeight;
							iv2.setLayoutParams(lp);
							if (hasAddHeader)
							{
								iv2.setImageDrawable(GraphicUtils.getIconDrawable(iv.getContext(), Session.sAdditionalHeader, null, -1, -1));
								iv2.setVisibility(View.VISIBLE);
							}
							else
							{
								iv2.setImageDrawable(null);
								iv2.setVisibility(View.GONE);
							}
						}
					}
				}
			});
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// The old orientation is read before super runs. Only an actual rotation re-runs
		// setupLayout; other configuration changes leave the flap as it is.
		int oldOrientation = aCurrentOrientation;
		super.onConfigurationChanged(newConfig);
		aCurrentOrientation = newConfig.orientation;
		if (oldOrientation != aCurrentOrientation)
		{
			setupLayout();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The observer and the pulse stay active only while the activity is started, and onStop
		// undoes them in reverse order.
		Session.sFlapInfoObservable.registerObserver(aFlapInfoObserver);
		SessionHandler.enablePulse();
	}

	@Override
	protected void onStop()
	{
		SessionHandler.disablePulse();
		Session.sFlapInfoObservable.unregisterObserver(aFlapInfoObserver);
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Persists the whole history so that a recreated activity can reload its newest page.
		outState.putParcelableArrayList(URL_HISTORY_KEY, aUrlHistory);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Makes the presence of the 2017 horizontal container match aShowInfoFlap. It is added only
	 * when absent and removed only when present, so repeated calls are harmless. The view is
	 * inflated without attaching and then appended as the last child.
	 */
	private void setupLayout2017()
	{
		if (aMainFrame != null)
		{
			ViewGroup drag = ViewUtil.findViewByClass(aMainFrame, DragFrameLayout.class);
			if (drag != null)
			{
				View container = drag.findViewById(R.id.container_info_flap_hor_2017_04);
				if (container != null && !aShowInfoFlap)
				{
					drag.removeView(container);
				}
				else if (aShowInfoFlap && container == null)
				{
					container = LayoutInflater.from(this).inflate(R.layout.container_info_flap_hor_2017_04, drag, false);
					drag.addView(container, drag.getChildCount());
				}
			}
		}
	}

	private void setupLayout()
	{
		// The resource flag selects the 2017 layout or the classic drag_element. Both branches
		// apply the same add-or-remove rule.
		if (getResources().getBoolean(R.bool.useFlapInfoLayout_2017_04))
		{
			setupLayout2017();
		}
		else
		{
			if (aMainFrame != null)
			{
				ViewGroup drag = ViewUtil.findViewByClass(aMainFrame, DragFrameLayout.class);
				if (drag != null)
				{

					View container = drag.findViewById(R.id.drag_element);
					if (container != null && !aShowInfoFlap)
					{
						drag.removeView(container);
					}
					else if (aShowInfoFlap && container == null)
					{
						container = LayoutInflater.from(this).inflate(R.layout.container_info_flap, drag, false);
						drag.addView(container, drag.getChildCount());
					}
				}
			}
		}
	}

	/**
	 * Wires the 2017 container. The train radar button is shown according to showTrainRadar and
	 * loads the route map menu entry. The travel planner button opens the next connections, and
	 * both labels are localized. Nothing happens unless the frame, the content view and a
	 * DragFrameLayout exist.
	 */
	private void initInfoFlap_2017_04()
	{
		if (aMainFrame != null)
		{
			View drag = ViewUtil.findViewByClass(aMainFrame, DragFrameLayout.class);
			if (aContentMain != null && drag != null)
			{
				aDragContainer = drag.findViewById(R.id.container_info_flap_hor_2017_04);
				if (aDragContainer != null)
				{
					View v = aDragContainer.findViewById(R.id.btn_train_radar);
					if (v != null)
					{
						v.setVisibility(getResources().getBoolean(R.bool.showTrainRadar) ? View.VISIBLE : View.GONE);
						v.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								// The label key is resolved to a menu alias, and a null or empty
								// alias makes the click do nothing.
								String alias = Session.getMenuEntryByLabelKey(view.getContext(), "PIT_MENU_JOURNEY_ROUTEMAP");
								if (alias != null && !alias.isEmpty())
								{
									loadUrl(alias);
								}
							}
						});
					}
					v = aDragContainer.findViewById(R.id.btn_travel_planer);
					if (v != null)
					{
						v.setVisibility(!getResources().getBoolean(R.bool.showTravelPlaner) ? View.GONE : View.VISIBLE);
						v.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								getNextConnections();
							}
						});
					}
					v = aDragContainer.findViewById(R.id.text_travel_planer);
					if (v instanceof TextView)
					{
						((TextView) v).setText(Session.getLocalizedString(this, "PIT_TRAVEL_PLANNER"));
					}
					View textMap = aDragContainer.findViewById(R.id.text_map);
					if (textMap instanceof TextView)
					{
						((TextView) textMap).setText(Session.getLocalizedString(this, "PIT_MAP"));
					}
				}
			}
		}
	}

	/**
	 * Wires the classic flap. This activity becomes the drag listener and drag_element becomes
	 * aDragContainer. After layout the element is parked in its collapsed position, and its touch
	 * strip, sound button, train radar links and next connections link are hooked up.
	 */
	private void initInfoFlap()
	{
		if (getResources().getBoolean(R.bool.useFlapInfoLayout_2017_04))
		{
			initInfoFlap_2017_04();
		}
		else
		{
			if (aMainFrame != null)
			{
				View drag = ViewUtil.findViewByClass(aMainFrame, DragFrameLayout.class);
				if (aContentMain != null && drag != null)
				{
					((DragFrameLayout) drag).setOnDragStateChangeListener(this);
					final View contentMain = aContentMain;
					final View dragElement = drag.findViewById(R.id.drag_element);
					aDragContainer = dragElement;
					if (dragElement != null)
					{
						ViewTreeObserver vto = aMainFrame.getViewTreeObserver();
						vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
						{
							@Override
							public void onGlobalLayout()
							{
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
								{
									aMainFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
								}
								else
								{
									aMainFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								}
								// The full height is recorded before the margin is changed. The
								// margin then puts the element so that only a strip of height h
								// stays visible at the bottom of the content. For example, a
								// content height of 1000 and h = 80 gives a topMargin of 920,
								// unless the margin already equals the content height.
								aDragContainerFullHeight = dragElement.getHeight();

								int h = getResources().getDimensionPixelOffset(R.dimen.touch_range_height_info_flap_dim);
								ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) dragElement.getLayoutParams();
								if (lp.topMargin != contentMain.getHeight())
								{
									lp.topMargin = contentMain.getHeight() - h;
									dragElement.setLayoutParams(lp);
								}
							}
						});
						View touch = dragElement.findViewById(R.id.drag_element_touch_area);
						if (touch != null)
						{
							touch.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View view)
								{
									toggleDragContainer();
								}
							});
						}
						View btnSound = dragElement.findViewById(R.id.btn_toggle_sound);
						if (btnSound != null)
						{
							btnSound.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View view)
								{
									toggleStationSound(view);
								}
							});
						}
						// Shared by the train radar text and image. After loading the route map it
						// also collapses the flap.
						View.OnClickListener onClickListener = new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								String alias = Session.getMenuEntryByLabelKey(view.getContext(), "PIT_MENU_JOURNEY_ROUTEMAP");
								if (alias != null && !alias.isEmpty())
								{
									loadUrl(alias);
									hideDragContainer();
								}
							}
						};
						// With showTrainRadar false, the radar views keep the visibility and
						// listeners they have in the layout.
						if (getResources().getBoolean(R.bool.showTrainRadar))
						{
							View v = dragElement.findViewById(R.id.text_train_radar);
							if (v != null)
							{
								v.setOnClickListener(onClickListener);
								v.setVisibility(View.VISIBLE);
							}
							v = dragElement.findViewById(R.id.image_train_radar);
							if (v != null)
							{
								v.setOnClickListener(onClickListener);
								v.setVisibility(View.VISIBLE);
							}
						}
						// The next connections link is wired only when the found view is a
						// platform TextView.
						View v = dragElement.findViewById(R.id.text_next_connections);
						if (v instanceof android.widget.TextView)
						{
							v.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View view)
								{
									getNextConnections();
								}
							});
						}
					}
				}
			}
		}
	}

	private void showInfoFlap()
	{
		// The flap is shown only if the session flap info asks for it and, when the active
		// fragment is an AbstractFragment, that fragment also wants it. With any other fragment,
		// or none, the session decision stands.
		boolean show = false;
		if (Session.sFlapInfo != null)
		{
			show = Session.sFlapInfo.shouldShowInfoFlap();
		}
		if (show)
		{
			Fragment f = AbstractFragment.getActiveFragment(getSupportFragmentManager());
			if (f instanceof AbstractFragment)
			{
				show = ((AbstractFragment) f).isFragmentWantShowInfoFlap();
			}
		}
		showInfoFlap(show);
	}

	/**
	 * On a real state change, showing builds the views and hiding removes them, followed by a
	 * layout request. The network indicator is refreshed on every call, even when the state is
	 * unchanged.
	 */
	public void showInfoFlap(boolean show)
	{
		if (aShowInfoFlap != show)
		{
			aShowInfoFlap = show;
			if (show)
			{
				// The order matters: setupLayout inflates the container, initInfoFlap then finds
				// it and sets aDragContainer, and only after that can the texts be written into
				// it.
				setupLayout();
				initInfoFlap();
				setLocalizedTextsFromLanguageSetInInfoFlap();
			}
			else
			{
				// Hiding removes both container variants, whichever layout flag is active.
				if (aMainFrame != null)
				{
					ViewGroup drag = ViewUtil.findViewByClass(aMainFrame, DragFrameLayout.class);
					if (drag != null)
					{
						View container = drag.findViewById(R.id.drag_element);
						if (container != null)
						{
							drag.removeView(container);
						}

						container = drag.findViewById(R.id.container_info_flap_hor_2017_04);
						if (container != null)
						{
							drag.removeViewInLayout(container);
						}
					}
				}
			}
			if (aMainFrame != null)
			{
				aMainFrame.requestLayout();
			}
		}
		adjustNetworkStrengthIndicator();
	}

	/**
	 * The icon follows the SIM type: UMTS gives yellow, LTE green and any other type red. Red is
	 * also used when there is no SIM card, and no drawable at all when there is no flap info.
	 * Without a SIM card the strength stays at -128, which maps to level 0.
	 */
	private void adjustNetworkStrengthIndicator()
	{
		ImageView iv = findViewById(R.id.image_network_strength);
		if (iv != null)
		{
			Drawable d = null;
			int strength = -128;
			if (Session.sFlapInfo != null)
			{
				SimCard sc = Session.sFlapInfo.getSimCard();
				if (sc != null)
				{
					switch (sc.getType())
					{
						case UMTS:
							d = getResources().getDrawable(R.drawable.ic_network_strength_yellow_40dp);
							break;
						case LTE:
							d = getResources().getDrawable(R.drawable.ic_network_strength_green_40dp);
							break;
						default:
							d = getResources().getDrawable(R.drawable.ic_network_strength_red_40dp);
							break;
					}
					strength = sc.getStrength();
				}
				else
				{
					d = getResources().getDrawable(R.drawable.ic_network_strength_red_40dp);
				}
			}
			iv.setImageDrawable(d);
			int lvl;
			// Strength thresholds map to levels 0 to 4. For example, -128 gives 0, -95 gives 1,
			// -75 gives 2, -40 gives 3 and -20 gives 4.
			if (strength <= -120)
			{
				lvl = 0;
			}
			else if (strength <= -90)
			{
				lvl = 1;
			}
			else if (strength <= -60)
			{
				lvl = 2;
			}
			else if (strength <= -30)
			{
				lvl = 3;
			}
			else
			{
				lvl = 4;
			}
			setNetworkStrength(lvl);
		}
	}

	/**
	 * Each static label is trimmed and gets a trailing colon unless it already ends with one, so "
	 * Approach " becomes "Approach:" and "Approach:" stays unchanged. A null text is set as is.
	 */
	private void setLocalizedTextsFromLanguageSetInInfoFlap()
	{
		if (aDragContainer != null)
		{
			final android.widget.TextView headerView = aDragContainer.findViewById(R.id.text_header);
			String text;
			if (headerView != null)
			{
				text = Session.getLocalizedString(this, "PIT_INFOFLAP_NEXTSTATION");
				if (text != null)
				{
					text = text.trim();
					if (!text.endsWith(":"))
					{
						text += ":";
					}
				}
				headerView.setText(text);
			}
			final android.widget.TextView approachView = aDragContainer.findViewById(R.id.text_time_approach_static);
			if (approachView != null)
			{
				text = Session.getLocalizedString(this, "PIT_INFOFLAP_APPROACH");
				if (text != null)
				{
					text = text.trim();
					if (!text.endsWith(":"))
					{
						text += ":";
					}
				}
				approachView.setText(text);
			}
			final android.widget.TextView currentTimeView = aDragContainer.findViewById(R.id.text_time_current_static);
			if (currentTimeView != null)
			{
				text = Session.getLocalizedString(this, "PIT_INFOFLAP_CURRENTTIME");
				if (text != null)
				{
					text = text.trim();
					if (!text.endsWith(":"))
					{
						text += ":";
					}
				}
				currentTimeView.setText(text);
			}
			final android.widget.TextView untilStopView = aDragContainer.findViewById(R.id.text_time_until_stop_static);
			if (untilStopView != null)
			{
				text = Session.getLocalizedString(this, "PIT_INFOFLAP_TIME_TO_APPROACH");
				if (text != null)
				{
					text = text.trim();
					if (!text.endsWith(":"))
					{
						text += ":";
					}
				}
				untilStopView.setText(text);
			}

			final android.widget.TextView trainRadarView = aDragContainer.findViewById(R.id.text_train_radar);
			if (trainRadarView != null)
			{
				text = Session.getLocalizedString(this, "PIT_MENU_JOURNEY_ROUTEMAP");
				// The " >" suffix is appended before trimming, so inner spacing remains: "Map "
				// becomes "Map  >".
				text += " >";
				text = text.trim();
				trainRadarView.setText(text);
			}

			final android.widget.TextView connectionsView = aDragContainer.findViewById(R.id.text_next_connections);
			if (connectionsView != null)
			{
				text = Session.getLocalizedString(this, "PIT_SCHEDULE_CONNECTIONS");
				text += " >";
				text = text.trim();
				connectionsView.setText(text);
			}
		}
	}

	/**
	 * Drawer, menu and toggle button are wired here, after onCreate has set the content view.
	 */
	@Override
	public void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		aDrawerLayout = findViewById(R.id.drawer_layout);
		if (aDrawerLayout != null)
		{
			aDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener()
			{
				@Override
				public void onDrawerSlide(View drawerView, float slideOffset)
				{
					// The main frame follows the drawer: its offset is the drawer width times
					// slideOffset, so a 400 px drawer half open moves it 200 px. A zero-duration
					// animation with fillAfter applies the new offset at once.
					float moveFactor = aDrawerNavigation.getWidth() * slideOffset;
					TranslateAnimation transAnim = new TranslateAnimation(lastTranslate, moveFactor, 0.0f, 0.0f);
					lastTranslate = moveFactor;
					AnimationSet animSet = new AnimationSet(true);
					animSet.addAnimation(transAnim);
					animSet.setDuration(0);
					animSet.setFillAfter(true);
					aMainFrame.startAnimation(animSet);
				}

				@Override
				public void onDrawerOpened(View drawerView)
				{
					super.onDrawerOpened(drawerView);
				}

				@Override
				public void onDrawerClosed(View drawerView)
				{
					super.onDrawerClosed(drawerView);
				}

				@Override
				public void onDrawerStateChanged(int newState)
				{
					super.onDrawerStateChanged(newState);
				}
			});

			aDrawerNavigation = findViewById(R.id.drawer_navigation);
			if (aDrawerNavigation != null)
			{
				// The listener stays attached until the drawer has a non-zero width, and then sets
				// the drawer width only once.
				ViewTreeObserver vto = aDrawerNavigation.getViewTreeObserver();
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						if (aDrawerNavigation.getWidth() > 0)
						{
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
							{
								aDrawerNavigation.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							}
							else
							{
								aDrawerNavigation.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							}
							// Display metrics serve as the fallback size. API 17 and up reads the
							// real size. APIs 13 to 16 call getRawWidth and getRawHeight by
							// reflection and fall back to getSize if that fails. Older versions
							// use getWidth and getHeight.
							DisplayMetrics metrics = getResources().getDisplayMetrics();
							Point size = new Point(metrics.widthPixels, metrics.heightPixels);
							int navHeight = getResources().getDimensionPixelOffset(R.dimen.navigation_top_height);
							WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
							if (wm != null)
							{
								Display display = wm.getDefaultDisplay();
								if (display != null)
								{
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
									{
										display.getRealSize(size);
									}
									else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
									{
										try
										{
											Method mGetRawW = Display.class.getMethod("getRawWidth");
											Method mGetRawH = Display.class.getMethod("getRawHeight");
											size.x = (Integer) mGetRawW.invoke(display);
											size.y = (Integer) mGetRawH.invoke(display);
										}
										catch (Throwable e)
										{
											display.getSize(size);
										}
									}
									else
									{
										size.x = display.getWidth();
										size.y = display.getHeight();
									}
								}
							}

							ViewGroup.LayoutParams lp = aDrawerNavigation.getLayoutParams();
							if (lp != null)
							{
								// The drawer width is the smaller of the screen width minus the
								// bar height and five bar heights. For example, a width of 1080
								// and a bar of 150 give min(930, 750) = 750 px.
								lp.width = Math.min(size.x - navHeight, navHeight * 5);
								aDrawerNavigation.setLayoutParams(lp);
							}
						}
					}
				});
			}
		}

		aDrawerMenu = findViewById(R.id.drawer_menu);
		if (aDrawerMenu != null)
		{
			// On a click, the clicked group toggles its selection if it has children or becomes
			// selected if it is a leaf, and every other group is deselected. A parent expands or
			// collapses with animation. A leaf first collapses the last expanded group and clears
			// its child selections, then opens its URL externally for type "internet" or in the
			// app otherwise. An emergencyCall entry without a valid URL opens the emergency
			// fragment instead.
			aDrawerMenu.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
			{
				@Override
				public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id)
				{
					int i, j;
					for (i = 0, j = aNavigationAdapter.getGroupCount(); i < j; i++)
					{
						AnimatedExpandableListViewAdapter.GroupItem item = aNavigationAdapter.getGroup(i);
						if (item != null)
						{
							if (i == groupPosition)
							{
								if (aNavigationAdapter.getChildrenCount(groupPosition) > 0)
								{
									item.isSelected = !item.isSelected;
								}
								else
								{
									item.isSelected = true;
								}
							}
							else
							{
								item.isSelected = false;
							}
						}
					}
					if (aNavigationAdapter.getChildrenCount(groupPosition) > 0)
					{
						if (aDrawerMenu.isGroupExpanded(groupPosition))
						{
							aDrawerMenu.collapseGroupWithAnimation(groupPosition);
						}
						else
						{
							aDrawerMenu.expandGroupWithAnimation(groupPosition);
						}
					}
					else
					{
						int lastExpandedGroupPosition = aNavigationAdapter.getLastExpandedGroupPosition();
						if (lastExpandedGroupPosition != -1)
						{
							aDrawerMenu.collapseGroupWithAnimation(lastExpandedGroupPosition);
							for (i = 0, j = aNavigationAdapter.getChildrenCount(lastExpandedGroupPosition); i < j; i++)
							{
								AnimatedExpandableListViewAdapter.ChildItem childItem = aNavigationAdapter.getChild(lastExpandedGroupPosition, i);
								if (childItem != null)
								{
									childItem.isSelected = false;
								}
							}
						}
						AnimatedExpandableListViewAdapter.GroupItem item = aNavigationAdapter.getGroup(groupPosition);
						if (item != null)
						{
							String url = item.url;
							if (Helper.ensureValidString(url))
							{
								if (item.item != null && item.item.getType().equals("internet"))
								{
									loadUrlExtern(url);
								}
								else
								{
									loadUrl(url);
									aNavigationAdapter.notifyDataSetChanged();
								}
							}
							else if ("emergencyCall".equals(item.item.getType()))
							{
								hideFloating();
								showEmergencyCallFragment();
							}
						}
					}
					// Returning true consumes the click, so the list's default expand or collapse
					// does not run on top of the animated one.
					return true;
				}
			});
			aDrawerMenu.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
			{
				@Override
				public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id)
				{
					int i, j, k, l;
					// Exactly one child across all groups ends up selected: the clicked one.
					for (i = 0, j = aNavigationAdapter.getGroupCount(); i < j; i++)
					{
						for (k = 0, l = aNavigationAdapter.getChildrenCount(i); k < l; k++)
						{
							AnimatedExpandableListViewAdapter.ChildItem item = aNavigationAdapter.getChild(i, k);
							if (item != null)
							{
								item.isSelected = (i == groupPosition && k == childPosition);
							}
						}
					}
					AnimatedExpandableListViewAdapter.ChildItem item = aNavigationAdapter.getChild(groupPosition, childPosition);
					if (item != null)
					{
						Session.getCurrentLanguageSet(MainActivity.this); // main menu loaded
						handleNavSubItemClick(item);
					}
					return true;
				}
			});
			aDrawerMenu.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
			{
				@Override
				public void onGroupExpand(int i)
				{
				}
			});

			// The adapter is filled only after aDrawerMenu is assigned, because
			// initNavigationFromSession adds header and footer entries only while aDrawerMenu is
			// non-null.
			aNavigationAdapter = new AnimatedExpandableListViewAdapter(this, aDrawerMenu);
			aNavigationAdapter.setData(initNavigationFromSession());
			aDrawerMenu.setAdapter(aNavigationAdapter);
		}

		View btn = findViewById(R.id.btn_toggle_nav_drawer);
		if (btn != null)
		{
			btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					toggleNavigationDrawer();
				}
			});
		}

	}

	/**
	 * A "language" child passes its url to setLanguageIfNeeded as the language to switch to. Any
	 * other child loads its url when that url is valid. The adapter is refreshed in both cases so
	 * that the selection flags are redrawn.
	 */
	public void handleNavSubItemClick(@NonNull AnimatedExpandableListViewAdapter.ChildItem item)
	{
		if (item.item != null && item.item.getType() != null && item.item.getType().equals("language"))
		{
			hideFloating();
			Application.setLanguageIfNeeded(this, item.url, true, false);
		}
		else
		{
			String url = item.url;
			if (Helper.ensureValidString(url))
			{
				loadUrl(url);
			}
		}
		if (aNavigationAdapter != null)
		{
			aNavigationAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Switches the language for a view tagged with a MenuItemLanguage whose alias is valid. Other
	 * tags are ignored.
	 */
	private void handleNavSubItemClick(@NonNull View item)
	{
		Object tag = item.getTag(R.id.tag_nav_child_item);
		if (tag instanceof MenuItemLanguage)
		{
			MenuItemLanguage m = (MenuItemLanguage) tag;
			if (Helper.ensureValidString(m.getAlias()))
			{
				hideFloating();
				Application.setLanguageIfNeeded(this, m.getAlias(), true, false);
			}
		}
	}

	/**
	 * Opens the group's sub menu if the group is not selected yet, or closes it if it is, and
	 * hides all other sub menus before flipping the group's selection. With null, it hides every
	 * sub menu and deselects every secondary item, which is how hideFloating uses it.
	 */
	private void onNavigationItemClick(@Nullable View group)
	{
		toggleNavigationSubMenu(group, group != null && !group.isSelected(), true);
		toggleNavigationItem(group);
	}

	private void toggleNavigationItem(@Nullable View group)
	{
		if (group != null)
		{
			group.setSelected(!group.isSelected());
		}
		if (aNavigationTopSecondary != null && aNavigationTopSecondary.getChildCount() > 0)
		{
			View child;
			for (int i = 0, j = aNavigationTopSecondary.getChildCount(); i < j; i++)
			{
				child = aNavigationTopSecondary.getChildAt(i);
				if (child != group)
				{
					child.setSelected(false);
				}
			}
		}
	}

	/**
	 * The sub container is the one whose tag_nav_sub_item_belongs_to tag equals the group's. Its
	 * left margin is clamped so that it never overflows the right edge: a group at x 900 in a 1000
	 * px frame with a 300 px container gets a margin of min(900, 700) = 700.
	 */
	private void toggleNavigationSubMenu(@Nullable View groupView, boolean open, boolean hideRest)
	{
		if (aSubMenuContainer != null)
		{
			ViewGroup subContainer = null;
			if (groupView != null)
			{
				subContainer = (ViewGroup) ViewUtil.findViewByTag(aSubMenuContainer,
																		 R.id.tag_nav_sub_item_belongs_to,
																		 groupView.getTag(R.id.tag_nav_sub_item_belongs_to));
				if (subContainer != null)
				{
					int[] loc = new int[2];
					groupView.getLocationOnScreen(loc);
					int w = getResources().getDimensionPixelOffset(R.dimen.navigation_sub_item_container_width);
					int w2 = aMainFrame.getWidth();

					ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) subContainer.getLayoutParams();
					lp.leftMargin = Math.min(loc[0], w2 - w);
					subContainer.setLayoutParams(lp);
					subContainer.setVisibility(open ? View.VISIBLE : View.GONE);
				}
			}

			if (hideRest)
			{
				View child;
				for (int i = 0, j = aSubMenuContainer.getChildCount(); i < j; i++)
				{
					child = aSubMenuContainer.getChildAt(i);
					if (child != subContainer)
					{
						child.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Same placement rule as the secondary sub menus, using the language container width. It
	 * always deselects the other primary items and hides every other primary sub container, so
	 * calling it with null closes them all.
	 */
	private void togglePrimaryExtNavigation(@Nullable View group, boolean open)
	{
		if (aSubMenuContainerPrimary != null)
		{
			ViewGroup subContainer = null;
			if (group != null)
			{
				subContainer = (ViewGroup) ViewUtil.findViewByTag(aSubMenuContainerPrimary,
																		 R.id.tag_nav_sub_item_belongs_to,
																		 group.getTag(R.id.tag_nav_sub_item_belongs_to));
				if (subContainer != null)
				{
					int[] loc = new int[2];
					group.getLocationOnScreen(loc);
					int w = getResources().getDimensionPixelOffset(R.dimen.navigation_sub_item_language_container_width);
					int w2 = aMainFrame.getWidth();

					ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) subContainer.getLayoutParams();
					lp.leftMargin = Math.min(loc[0], w2 - w);
					subContainer.setLayoutParams(lp);
					subContainer.setVisibility(open ? View.VISIBLE : View.GONE);
				}
				group.setSelected(open);
			}
			View child;
			if (aNavigationTopPrimary != null && aNavigationTopPrimary.getChildCount() > 0)
			{
				for (int i = 0, j = aNavigationTopPrimary.getChildCount(); i < j; i++)
				{
					child = aNavigationTopPrimary.getChildAt(i);
					if (child != group)
					{
						child.setSelected(false);
					}
				}
			}
			for (int i = 0, j = aSubMenuContainerPrimary.getChildCount(); i < j; i++)
			{
				child = aSubMenuContainerPrimary.getChildAt(i);
				if (child != subContainer)
				{
					child.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Precedence is as follows. An open drawer just closes. Otherwise the active fragment may
	 * consume the press unless bypass is set. A non-web fragment on top is popped, and if a web
	 * view is then on top it reloads the newest history URL, or the start page when history is
	 * empty. Otherwise history steps back, or the app goes to the home screen, or super pops the
	 * stack or finishes.
	 */
	protected void onBackPressed(boolean bypass)
	{
		// close menu drawer
		if (aDrawerLayout != null && aDrawerNavigation != null && aDrawerLayout.isDrawerOpen(aDrawerNavigation))
		{
			aDrawerLayout.closeDrawer(aDrawerNavigation);
		}
		else
		{
			final FragmentManager fm = getSupportFragmentManager();
			FragmentManager.BackStackEntry entry;
			if (bypass || !AbstractFragment.dispatchOnBackPressed(fm))
			{
				int c = fm.getBackStackEntryCount();
				// The count c is also read by the home-screen branch below.
				entry = c > 0 ? fm.getBackStackEntryAt(c - 1) : null;
				if (entry != null && !entry.getName().equals(WebViewFragment.TAG))
				{
					super.onBackPressed();
					int newC = fm.getBackStackEntryCount();
					if (newC > 0)
					{
						entry = fm.getBackStackEntryAt(newC - 1);
						if (entry != null && entry.getName().equals(WebViewFragment.TAG))
						{
							// fragment was removed, now a webview must be in front
							if (aUrlHistory.size() > 0)
							{
								loadUrl(aUrlHistory.get(aUrlHistory.size() - 1).getUrl());
							}
							else
							{
								clearBackStack();
								loadUrl(Session.getStartPage(this));
							}
						}
					}
				}
				else if (aUrlHistory.size() > 1 &&
						aUrlHistory.get(aUrlHistory.size() - 2).getUrl() != null &&
						!aUrlHistory.get(aUrlHistory.size() - 1).isInitialWebSite())
				{
					// For history [A(initial), B], this drops B and loads A. Because A is then the
					// newest entry, saveUrl does not add it again.
					goHistoryBack();
					loadUrl(getLastUrl());
				}
				else if (aUrlHistory.size() == 1 && c == 1)
				{
					// The first item added is the HomeScreen. Keep it in history, but leave the App.

					Intent homeIntent = new Intent(Intent.ACTION_MAIN);
					homeIntent.addCategory(Intent.CATEGORY_HOME);
					homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(homeIntent);
				}
				else
				{
					// remove webview without page change
					goHistoryBack();
					super.onBackPressed(); // calls finish() if the last activity on back stack
				}
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		onBackPressed(false);
	}

	/**
	 * Drops one leading slash, formats the site into sUrlFmt with the English locale, and appends
	 * app=1 and lang. theme is added on a developer system with an operator set, and force=1 when
	 * the resource flag is set. A null site or any exception gives null.
	 */
	public String constructUrl(@Nullable String site)
	{
		String url = null;
		if (site != null)
		{
			if (site.startsWith("/"))
			{
				site = site.substring(1, site.length());
			}
			String lang = Application.getLanguage(this);
			try
			{
				Uri.Builder uri = Uri.parse(String.format(Locale.ENGLISH, SessionHandler.sUrlFmt, site)).buildUpon()
						.appendQueryParameter("app", "1")
						.appendQueryParameter("lang", lang);
				if (SessionHandler.sIsDeveloperSystem && !TextUtils.isEmpty(SessionHandler.sOperator))
				{
					uri.appendQueryParameter("theme", SessionHandler.sOperator);
				}
				if (getResources().getBoolean(R.bool.doForce))
				{
					uri.appendQueryParameter("force", "1");
				}
				url = uri.toString();
			}
			catch (Throwable e)
			{
				Log.e(this, "Error creating url");
			}
		}
		return url;
	}

	public void loadUrlExtern(@NonNull String url)
	{
		// Opens the Url externally
		try
		{
			// The intent carries this package name as the browser application id. If no activity
			// can handle it, the error is logged and a short toast is shown.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.putExtra("com.android.browser.application_id", getPackageName());
			startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Log.e(this, e);
			Toast.makeText(this, "Es konnte kein Webbrowser gefunden werden.", Toast.LENGTH_SHORT).show();
		}
	}

	@Nullable
	protected String buildUrlWith(@Nullable String url)
	{
		if (Helper.ensureValidString(url))
		{
			if (!url.startsWith("http"))
			{
				url = constructUrl(url);
			}
			// +app=1
			if (url != null && !url.contains("app=1"))
			{
				Uri.Builder builder = Uri.parse(url).buildUpon();
				builder.appendQueryParameter("app", "1");
				url = builder.toString();
			}
		}
		return url;
	}

	public void loadUrl(@Nullable String url)
	{
		loadUrl(url, true);
	}

	public void loadUrl(@Nullable String url, boolean animate)
	{
		// build url from alias
		final String s = buildUrlWith(url);
		// Floating UI (drawer, flap, sub menus) is closed before every page load.
		hideFloating();

		// load url in webview
		WebViewFragment w = (WebViewFragment) getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);
		// Without a visible web view, a new fragment is added and the URL is recorded as an
		// initial entry. Otherwise the visible fragment is reused: the URL is saved as a normal
		// entry, and the fragment is given null before the new URL.
		if (w == null || !w.isVisible())
		{
			loadWebViewFragment(s, null, animate);
		}
		else
		{
			saveUrl(s);
			w.loadUrl(null);
			w.loadUrl(s);
		}
	}

	private void loadWebViewFragment(String url, Bundle bundle, boolean animate)
	{
		// The back stack name WebViewFragment.TAG set through addFragment is what onBackPressed
		// compares against to tell web pages from other fragments.
		saveUrl(url, true);
		addFragment(WebViewFragment.newInstance(bundle, url), WebViewFragment.TAG, -1, animate ? AnimType.ANIM_TYPE_SLIDE_VER_TOP_DOWN : AnimType.ANIM_TYPE_NUM);

	}

	public void showEmergencyCallFragment()
	{
		addFragment(EmergencyCallFragment.newInstance(), EmergencyCallFragment.TAG, -1, AnimType.ANIM_TYPE_NUM);
	}

	public void showLoginFragment()
	{
		addFragment(LoginFragment.newInstance(), LoginFragment.TAG, -1, AnimType.ANIM_TYPE_NUM);
	}

	public void doShowBLEFragment()
	{
		showAlarmButtonFragment();
	}

	public void showAlarmButtonFragment()
	{
		addFragment(AlarmButtonFragment.newInstance(), AlarmButtonFragment.TAG, -1, AnimType.ANIM_TYPE_NUM);
	}

	/**
	 * A containerId of -1 means content_main. Every fragment replaces the container and is pushed
	 * on the back stack under its tag as the entry name. commit is asynchronous.
	 */
	protected void addFragment(@NonNull Fragment frag, @Nullable String tag, @IdRes int containerId, AnimType type)
	{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		if (type != AnimType.ANIM_TYPE_NUM)
		{
			switch (type)
			{
				case ANIM_TYPE_SLIDE_VER_TOP_DOWN:
					transaction = transaction.setCustomAnimations(
																		 R.anim.move_in_from_bottom,
																		 R.anim.move_out_to_top,
																		 R.anim.move_in_from_top,
																		 R.anim.move_out_to_bottom
					);
					break;
			}
		}
		if (containerId == -1)
		{
			transaction = transaction.replace(R.id.content_main, frag, tag);
		}
		else
		{
			transaction = transaction.replace(containerId, frag, tag);
		}

		transaction.addToBackStack(tag).commit();
	}

	private void goHistoryBack()
	{
		removeLastHistoryItem();
	}

	@NonNull
	private List<AnimatedExpandableListViewAdapter.GroupItem> initNavigationFromSession()
	{
		ArrayList<AnimatedExpandableListViewAdapter.GroupItem> items = new ArrayList<>();
		LanguageSet ls = Session.getCurrentLanguageSet(this);
		if (ls != null)
		{
			Menu menu = ls.getMenu();
			if (menu != null)
			{
				ArrayList<BaseObject> headerMenus = menu.getHeader();
				ArrayList<MainMenu> mainMenus = menu.getMainMenus();
				ArrayList<BaseObject> footerMenus = menu.getFooter();
				// create items
				if ((Session.sShowEmergencyCall || Application.isLoggedIn(this)))
				{
					final AnimatedExpandableListViewAdapter.GroupItem h = createEmergencyBtnNavigationEntry();
					if (h != null)
					{
						items.add(h);
					}
				}
				if (Helper.ensureValidString(Session.sINetUrl))
				{
					try
					{
						// The internet entry is a synthetic menu object of type "internet". Its
						// URL makes the group click open it in an external browser.
						JSONObject fakeMenuEntry = new JSONObject();
						fakeMenuEntry.put("label", Session.getLocalizedString(this, "PIT_INTERNET"));
						fakeMenuEntry.put("alias", "");
						fakeMenuEntry.put("type", "internet");
						fakeMenuEntry.put("url", Session.sINetUrl);
						BaseObject n = BaseObject.fromJSONObject(fakeMenuEntry);
						final AnimatedExpandableListViewAdapter.GroupItem h = new AnimatedExpandableListViewAdapter.GroupItem();
						h.isHeader = true;
						h.url = Session.sINetUrl;
						h.item = n;
						items.add(h);
					}
					catch (JSONException e)
					{
					}
				}
				if (headerMenus.size() > 0)
				{
					if (aDrawerMenu != null)
					{
						for (int i = 0, j = headerMenus.size(); i < j; i++)
						{
							if ("startpage".equals(headerMenus.get(i).getType()))
							{
								AnimatedExpandableListViewAdapter.GroupItem item = new AnimatedExpandableListViewAdapter.GroupItem();
								item.item = headerMenus.get(i);
								item.isSelected = true;
								if (headerMenus.get(i).getType().equals("extern"))
								{
									item.url = headerMenus.get(i).getUrl();
								}
								else
								{
									item.url = headerMenus.get(i).getAlias();
								}
								items.add(item);
								break;
							}
						}
					}
				}
				if (mainMenus.size() > 0)
				{
					// Three lists indexed by main menu position. children holds null for leaf
					// groups, and groupUrls holds null for groups that have children. An "extern"
					// leaf uses its url, any other leaf its alias.
					List<String> groupUrls = new ArrayList<>();
					List<MainMenu> groups = new ArrayList<>();
					List<List<BaseObject>> children = new ArrayList<>();
					for (int i = 0, j = mainMenus.size(); i < j; i++)
					{
						groups.add(mainMenus.get(i));
						List<BaseObject> childs = mainMenus.get(i).getChildren();
						if (childs.size() > 0)
						{
							children.add(childs);
							groupUrls.add(null);
						}
						else
						{
							children.add(null);
							if (mainMenus.get(i).getType().equals("extern"))
							{
								groupUrls.add(mainMenus.get(i).getUrl());
							}
							else
							{
								groupUrls.add(mainMenus.get(i).getAlias());
							}
						}
					}
					for (int i = 0, j = groups.size(); i < j; i++)
					{
						AnimatedExpandableListViewAdapter.GroupItem item = new AnimatedExpandableListViewAdapter.GroupItem();
						item.item = groups.get(i);
						item.isInfoFlap = groups.get(i).isInfoFlap();
						if (children.get(i) != null)
						{
							for (BaseObject bo : children.get(i))
							{
								AnimatedExpandableListViewAdapter.ChildItem child = new AnimatedExpandableListViewAdapter.ChildItem();
								child.item = bo;
								if (bo.getType().equals("extern"))
								{
									child.url = bo.getUrl();
								}
								else
								{
									child.url = bo.getAlias();
								}
								item.addItem(child);
							}
						}
						else
						{
							item.url = groupUrls.get(i);
						}
						items.add(item);
					}
				}
				if (headerMenus.size() > 0)
				{
					if (aDrawerMenu != null)
					{
						for (int i = 0, j = headerMenus.size(); i < j; i++)
						{
							if ("startpage".equals(headerMenus.get(i).getType()))
							{
								continue;
							}
							AnimatedExpandableListViewAdapter.GroupItem item = new AnimatedExpandableListViewAdapter.GroupItem();
							item.item = headerMenus.get(i);
							if (headerMenus.get(i).getType().equals("extern"))
							{
								item.url = headerMenus.get(i).getUrl();
							}
							else
							{
								item.url = headerMenus.get(i).getAlias();
							}
							items.add(item);
						}
					}
				}
				if (footerMenus.size() > 0)
				{
					if (aDrawerMenu != null)
					{
						for (int i = 0, j = footerMenus.size(); i < j; i++)
						{
							if ("startpage".equals(footerMenus.get(i).getType()))
							{
								continue;
							}
							AnimatedExpandableListViewAdapter.GroupItem item = new AnimatedExpandableListViewAdapter.GroupItem();
							item.item = footerMenus.get(i);
							if (footerMenus.get(i).getType().equals("extern"))
							{
								item.url = footerMenus.get(i).getUrl();
							}
							else
							{
								item.url = footerMenus.get(i).getAlias();
							}
							items.add(item);
						}
					}
				}
			}
		}
		return items;
	}

	/**
	 * Closes the drawer, collapses the classic flap, hides every sub menu and clears the
	 * navigation selections.
	 */
	protected void hideFloating()
	{
		hideNavigation();
		hideDragContainer();
		onNavigationItemClick(null);
		togglePrimaryExtNavigation(null, false);
	}

	private void hideNavigation()
	{
		if (aDrawerLayout != null && aDrawerNavigation != null)
		{
			aDrawerLayout.closeDrawer(aDrawerNavigation);
		}
	}

	protected void toggleNavigationDrawer()
	{
		if (aDrawerLayout != null && aDrawerNavigation != null)
		{
			if (aDrawerLayout.isDrawerOpen(aDrawerNavigation))
			{
				aDrawerLayout.closeDrawer(aDrawerNavigation);
			}
			else
			{
				aDrawerLayout.openDrawer(aDrawerNavigation);
			}
		}
	}

	/**
	 * Only adjacent duplicates are skipped: saving A onto [A] changes nothing, while saving A onto
	 * [A, B] gives [A, B, A].
	 */
	private void saveUrl(String url, boolean isInitialWebSite)
	{
		// save if history is empty, the previous url is missing or the url is not equal to the previous one
		if (aUrlHistory.isEmpty() ||
				aUrlHistory.get(aUrlHistory.size() - 1).getUrl() == null ||
				!aUrlHistory.get(aUrlHistory.size() - 1).getUrl().equals(url))
		{
			saveHistoryItem(url, isInitialWebSite);
		}
	}

	public void saveUrl(String url)
	{
		saveUrl(url, false);
	}

	private void saveHistoryItem(String url, boolean isInitialWebSite)
	{
		aUrlHistory.add(new UrlHistoryItem(url, isInitialWebSite));
	}

	public void removeLastHistoryItem()
	{
		if (aUrlHistory.size() > 0)
		{
			aUrlHistory.remove(aUrlHistory.size() - 1);
		}
	}

	public void resetUrlHistory()
	{
		aUrlHistory.clear();
	}

	public String getLastUrl()
	{
		// Null on empty history, which onCreate relies on to fall back to the start page.
		return aUrlHistory.isEmpty() ? null : aUrlHistory.get(aUrlHistory.size() - 1).getUrl();
	}

	public void clearBackStack()
	{
		// Animations are switched off only while every back stack entry is popped synchronously,
		// and history is reset after the pop.
		AbstractFragment.DISABLE_ANIMATION = true;
		getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		AbstractFragment.DISABLE_ANIMATION = false;
		resetUrlHistory();
	}

	@Override
	public void onDragStateChanged(View dragTarget, boolean dragAllowed, DragFrameLayout.DRAG_STATE state)
	{
	}

	private boolean isInTransition()
	{
		return aAnimator != null && aAnimator.isRunning();
	}

	/**
	 * The flap counts as visible when its top margin is above the collapsed position. With a
	 * content height of 1000 and an 80 px strip, the collapsed margin is 920, so 920 is hidden and
	 * 0 is visible.
	 */
	private boolean isDragContainerVisible()
	{
		boolean visible = false;
		if (aDragContainer != null && aContentMain != null)
		{
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) aDragContainer.getLayoutParams();
			final int out = aContentMain.getHeight() - getResources().getDimensionPixelOffset(R.dimen.touch_range_height_info_flap_dim);
			if (lp.topMargin < out)
			{
				visible = true;
			}
		}
		return visible;
	}

	private void hideDragContainer()
	{
		// The 2017 container is never slid, so it is skipped. A running animation is cancelled
		// first, then the flap animates out.
		if (aDragContainer == null || aDragContainer.getId() != R.id.container_info_flap_hor_2017_04)
		{
			if (isDragContainerVisible())
			{
				if (isInTransition())
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							aAnimator.cancel();
							animateDragContainer(true);
						}
					});
				}
				else
				{
					animateDragContainer(true);
				}
			}
		}
	}

	private void toggleDragContainer()
	{
		// A visible flap animates out, and a collapsed one animates in.
		animateDragContainer(isDragContainerVisible());
	}

	private void animateDragContainer(boolean animateOut)
	{
		// Does nothing while another animation runs. The target margin is the content height minus
		// the strip when closing. When opening it is 0 on a phone in portrait, or else the content
		// height minus the full height.
		if (aDragContainer != null && !isInTransition() && aContentMain != null)
		{
			final View dragMe = aDragContainer;
			aAnimator = null;
			final float DURATION = getResources().getInteger(R.integer.fragment_fade_duration);
			final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) aDragContainer.getLayoutParams();
			final boolean isTablet = getResources().getBoolean(R.bool.isTablet);
			final int min = getResources().getDimensionPixelOffset(R.dimen.touch_range_height_info_flap_dim);
			// Im Portrait-Modus, beim Phone, soll bis ganz oben gesliet werden
			final int max = (!isTablet && aCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) ?
					0 :
					aContentMain.getHeight() - aDragContainerFullHeight;
			final int maxDist = aContentMain.getHeight() - min - max;
			final int end = animateOut ?
					aContentMain.getHeight() - min :
					((!isTablet && aCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) ?
							0 :
							aContentMain.getHeight() - aDragContainerFullHeight);
			final int start = lp.topMargin;
			// The duration scales with the share of the full range to travel. With a base of 300,
			// a content height of 1000, a strip of 80 and max 0, maxDist is 920: a start of 920
			// with an end of 0 takes 300 ms, and a start of 460 takes 150 ms.
			final long dur = (long) (DURATION / maxDist * Math.abs(start - end));
			try
			{
				aAnimator = ValueAnimator.ofInt(start, end);
				aAnimator.setDuration(dur);
				aAnimator.setInterpolator(new DecelerateInterpolator(2.0f));
				aAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
				{
					@Override
					public void onAnimationUpdate(ValueAnimator animator)
					{
						if (lp.topMargin != (Integer) animator.getAnimatedValue())
						{
							lp.topMargin = (Integer) animator.getAnimatedValue();
							dragMe.setLayoutParams(lp);
						}
					}
				});
				aAnimator.start();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				aAnimator = null;
			}
			// If the animator could not be created, the margin jumps straight to the target.
			if (aAnimator == null && lp.topMargin != end)
			{
				lp.topMargin = end;
				dragMe.setLayoutParams(lp);
			}
		}
	}

	/**
	 * Passes the button to the flap view inside the current container.
	 */
	private void toggleStationSound(View btn)
	{
		if (aDragContainer != null)
		{
			AbstractInfoFlapView view = aDragContainer.findViewById(R.id.info_flap_view);
			if (view != null)
			{
				view.callForAnnouncer(btn);
			}
		}
	}

	private void getNextConnections()
	{
		if (aDragContainer != null)
		{
			AbstractInfoFlapView view = aDragContainer.findViewById(R.id.info_flap_view);
			if (view != null)
			{
				// Uses the selected station and falls back to the next station. If neither is
				// valid, nothing is loaded.
				String currStation = view.getSelectedStationId();
				if (!Helper.ensureValidString(currStation))
				{
					currStation = view.getNextStationId();
				}
				if (Helper.ensureValidString(currStation))
				{
					String url = null;
					boolean dev = SessionHandler.sIsDeveloperSystem;
					String lang = Application.getLanguage(this);
					try
					{
						// Built like constructUrl, with stationId added. Because the URL already
						// contains app=1, buildUrlWith does not append it again.
						Uri.Builder uri = Uri.parse(SessionHandler.sUrlNextConnections).buildUpon()
								.appendQueryParameter("app", "1")
								.appendQueryParameter("lang", lang)
								.appendQueryParameter("stationId", currStation);
						if (dev && !TextUtils.isEmpty(SessionHandler.sOperator))
						{
							uri.appendQueryParameter("theme", SessionHandler.sOperator);
						}
						if (getResources().getBoolean(R.bool.doForce))
						{
							uri.appendQueryParameter("force", "1");
						}
						url = uri.toString();
					}
					catch (Throwable e)
					{
						Log.e(this, "Error creating url");
					}
					if (Helper.ensureValidString(url))
					{
						loadUrl(url);
					}
				}
			}
		}
	}

	@Override
	public void restartActivity()
	{
		// The flag is cleared before restarting, so the new instance's onCreate does not restart
		// once more.
		Application.setSystemLanguageHasChanged(false);
		super.restartActivity();
	}

	public void onMediaLinkClicked(@NonNull String url)
	{
		PlayerActivity.startActivity(this, url);
	}

	public void onPdfLinkClicked(@NonNull String fileName)
	{
		File file = FileManager.getPdfFile(fileName);
		if (file != null && !file.exists())
		{
		}
	}

	/**
	 * Selects one of five levels, 0 to 4, of the network strength drawable.
	 */
	public void setNetworkStrength(@IntRange(from = 0, to = 4) int level)
	{
		ImageView iv = findViewById(R.id.image_network_strength);
		if (iv != null)
		{
			iv.setImageLevel(level);
		}
	}

	public void lockNavigationDrawer(boolean lock)
	{
		if (aDrawerLayout != null)
		{
			// Locked keeps the drawer closed against swipes, and unlocked restores normal
			// behavior.
			aDrawerLayout.setDrawerLockMode(lock ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
		}
	}

	public void refresh()
	{
		showInfoFlap();
	}

	@Override
	protected void checkSplashFired()
	{
		// Restarts the whole app when the splash step has not run in this process.
		if (!Application.wasSplashFired())
		{
			restartApp();
		}
	}

	/**
	 * Builds a header item from a synthetic menu entry of type "emergencyCall" without setting a
	 * URL. The group click opens the emergency fragment for such an item when its URL fails
	 * ensureValidString. Returns null if the JSON cannot be built.
	 */
	@Nullable
	public AnimatedExpandableListViewAdapter.GroupItem createEmergencyBtnNavigationEntry()
	{
		AnimatedExpandableListViewAdapter.GroupItem item = null;
		try
		{
			JSONObject fakeMenuEntry = new JSONObject();
			fakeMenuEntry.put("label", Session.getLocalizedString(this, "PIT_NOTRUF"));
			fakeMenuEntry.put("alias", "");
			fakeMenuEntry.put("type", "emergencyCall");
			BaseObject n = BaseObject.fromJSONObject(fakeMenuEntry);
			item = new AnimatedExpandableListViewAdapter.GroupItem();
			item.isHeader = true;
			item.item = n;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			Log.e(this, "Error adding nav item entry for emergency btn");
		}
		return item;
	}

	/**
	 * Adds the emergency entry at the top when logged in and absent; when logged out an existing
	 * entry is removed. The adapter gets new data only if something changed.
	 */
	public void changeDaMenuBecauseDatLoginStateHasChanged()
	{
		if (aNavigationAdapter != null)
		{

			boolean loggedIn = Application.isLoggedIn(this);
			AnimatedExpandableListViewAdapter.GroupItem itemBtn = null;

			List<AnimatedExpandableListViewAdapter.GroupItem> items = aNavigationAdapter.getData();
			boolean changed = false;

			if (items != null)
			{
				for (AnimatedExpandableListViewAdapter.GroupItem item: items)
				{
					if (item.item != null && "emergencyCall".equals(item.item.getType()))
					{
						itemBtn = item;
						break;
					}
				}
			}

			// A new entry is inserted at index 0, so it is shown first.
			if (loggedIn && itemBtn == null)
			{
				if (items == null)
				{
					items = new ArrayList<>();
				}
				itemBtn = createEmergencyBtnNavigationEntry();
				if (itemBtn != null)
				{
					items.add(0, itemBtn);
					changed = true;
				}
			}
			else if (!loggedIn && itemBtn != null)
			{
				items.remove(itemBtn);
				changed = true;
			}

			// The adapter gets the list again only when an entry was added or removed.
			if (changed)
			{
				aNavigationAdapter.setData(items);
			}

		}
	}

}

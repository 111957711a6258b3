/*
 * Turns a list of GroupItem rows, each with its own ChildItem list, into rows for an
 * AnimatedExpandableListView used as a navigation menu. setData stores the list and derives the
 * aShowIcons flag, which getGroupView later reads for every row. getGroupView picks one of three
 * outputs: an empty placeholder for a hidden info flap, the header layout, or the group layout
 * with arrow, icon and language flag. getRealChildView renders children and gives language
 * children a two-state flag image. onGroupExpanded asks the list view to collapse the group opened
 * before and records the new one.
 */
package de.evlator.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.evlator.bahn_base.R;
import de.evlator.bahn_base.app.Application;
import de.evlator.data.BaseObject;
import de.evlator.data.MenuItemLanguage;
import de.evlator.graphics.NoColorFilterWrapperDrawable;
import de.evlator.model.session.Session;
import de.evlator.ui.AnimatedExpandableListView;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.utils.GraphicUtils;
import de.evlator.utils.Helper;

import java.util.ArrayList;
import java.util.List;

public class AnimatedExpandableListViewAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
    /**
     * Shared by both row kinds. The wrapped item is dereferenced by setData and both view methods
     * without null checks. isSelected drives the selected state of titles and icons, and url is
     * compared with the current language code for language children.
     */
    public abstract static class BaseItem {
        public BaseObject item;
        public boolean isSelected;
        public String url;
    }

    /**
     * A top-level row. isHeader switches getGroupView to the header layout, isInfoFlap turns the
     * row into an empty View unless Session.sFlapInfo says to show it, and items backs getChild
     * and getRealChildrenCount.
     */
    public static class GroupItem extends BaseItem {
        public List<ChildItem> items = new ArrayList<>();
        public boolean isHeader;
        public boolean isInfoFlap;

        public void addItem(ChildItem item) {
            items.add(item);
        }
    }

    public static class ChildItem extends BaseItem {
    }

    /**
     * Assigned only by setData and null before that, so getGroupCount and the other lookups
     * require setData to have run first.
     */
    private List<GroupItem> items;

    private final Context context;
    private final Resources resources;
    private LayoutInflater inflater;
    private AnimatedExpandableListView listView;

    /**
     * Position of the group last passed to onGroupExpanded, with -1 meaning none yet. setData does
     * not reset it, so after new data it still refers to a position in the old list.
     */
    private int lastExpandedGroupPosition = -1;

    /**
     * Written by setData and read by getGroupView. When false, every group and header row hides
     * its image slots and arrow and shows the no-icon spacer.
     */
    private boolean aShowIcons;

    /**
     * Stored as the child row's tag so that a recycled row reuses its view lookups instead of
     * calling findViewById again.
     */
    private static class ChildHolder {
        TextView title;
        ScaleFitImageView image;
    }

    /**
     * Lookups for both header and group rows. findViewById gives null for an id absent from the
     * inflated layout, which is why most uses below are null-checked.
     */
    private static class GroupHolder {
        ImageView image;
        ScaleFitImageView image2;
        ScaleFitImageView image3;
        TextView title;
        View noIconSpacer;
    }

    /**
     * The list view is kept so that onGroupExpanded can collapse the previous group through it.
     * Resources and inflater are taken once from the given context.
     */
    public AnimatedExpandableListViewAdapter(Context context,AnimatedExpandableListView pListView) {
        this.context = context;
        resources = context.getResources();
        inflater = LayoutInflater.from(context);
        listView = pListView;
    }

    /**
     * Every group must hold a non-null item. Icons are shown only if some group has an image path
     * and no imageless group follows the first one that has an image. Leading imageless groups are
     * ignored: [none, icon] gives true, while [icon, none] and [none, icon, none] give false. The
     * app's own language group is skipped: it brings its own icon and the flag instead of a path.
     */
    public void setData(List<GroupItem> items) {
        this.items = items;
        boolean showIcons = false;
        if (items != null && items.size() > 0) {
            for (final GroupItem item : items) {
                if (BaseObject.TYPE_LANGUAGE.equals(item.item.getType())) {
                    continue;
                }
                if (!TextUtils.isEmpty(item.item.getImagePath())) {
                    showIcons = true;
                }
                else if (showIcons) {
                    showIcons = false;
                    break;
                }
            }
        }
        aShowIcons = showIcons;
        // Makes the list rebuild its rows, so getGroupView applies the new aShowIcons to every
        // visible row.
        this.notifyDataSetChanged();
    }

    public List<GroupItem> getData() {
        return items;
    }

    @Override
    public ChildItem getChild(int groupPosition, int childPosition) {
        return items.get(groupPosition).items.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions. Because hasStableIds returns true, the list view treats the
        // same position as the same row across data changes.
        return childPosition;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
        final ChildItem item = getChild(groupPosition, childPosition);
        final ChildHolder holder;

        // A convertView without a tag was not built by this method, so a fresh child layout is
        // inflated rather than reused.
        if (convertView == null || convertView.getTag() == null) {
            holder = new ChildHolder();
            convertView = inflater.inflate(R.layout.navigation_item_child, parent, false);
            // The holder binds a different image view depending on the app language: image2 for
            // "ar", image for everything else. The unbound view is left as the layout defines it.
            holder.image = convertView.findViewById(Application.getLanguage(parent.getContext()).equals("ar") ? R.id.image2 : R.id.image);
            holder.title = convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }

        if (holder.title != null) {
            // The label is cached in the title's tag so that a recycled row showing the same label
            // skips setText. equals is called on the label itself, so labels must be non-null.
            if (!item.item.getLabel().equals(holder.title.getTag())) {
                holder.title.setTag(item.item.getLabel());
                holder.title.setText(item.item.getLabel());
            }
            holder.title.setSelected(item.isSelected);
        }
        if (holder.image != null) {
            // Only language entries get an icon. Every other child hides the image view, which
            // also removes a flag left over from a recycled language row.
            if (item.item instanceof MenuItemLanguage) {
                final MenuItemLanguage mil = (MenuItemLanguage)item.item;
                // A language child counts as selected when its url equals the current app
                // language, for example url "de" while the app runs in "de". This overrides the
                // title state that was set from isSelected just above.
                final boolean selected = Application.getLanguage(parent.getContext()).equals(item.url);
                // The active image name is cached in the tag, so the drawables are built only when
                // the row switches to another language. A null active name leaves whatever
                // drawable the view already had.
                if (mil.getImageNameActive() != null && !mil.getImageNameActive().equals(holder.image.getTag())) {
                    holder.image.setTag(mil.getImageNameActive());
                    Drawable image = GraphicUtils.getDrawableForLanguageMenu(parent.getContext(), mil.getImageNameActive(), null, -1, -1);
                    // Pressed and selected both show the active image, and anything else shows the
                    // inactive one. The empty state set goes last because StateListDrawable uses
                    // the first entry that matches.
                    StateListDrawable resImage = new StateListDrawable();
                    resImage.addState(new int[]{android.R.attr.state_pressed},  image);
                    resImage.addState(new int[]{android.R.attr.state_selected}, image);
                    resImage.addState(new int[0], GraphicUtils.getDrawableForLanguageMenu(parent.getContext(), mil.getImageNameInactive(), null, -1, -1));
                    holder.image.setImageDrawable(resImage);
                }

                holder.image.setVisibility(View.VISIBLE);
                holder.image.setSelected(selected);
                holder.title.setSelected(selected);
            }
            else {
                holder.image.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        return items.get(groupPosition).items.size();
    }

    @Override
    public GroupItem getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
                             ViewGroup parent) {

        final View returnView;

        GroupHolder holder = null;
        final GroupItem item = getGroup(groupPosition);

        // For a hidden info flap, a plain untagged View is returned. If it later comes back as
        // convertView, it fails the GroupHolder check below and a real row is inflated.
        if (item.isInfoFlap && (Session.sFlapInfo == null || (Session.sFlapInfo != null && !Session.sFlapInfo.shouldShowInfoFlap()))) {
            returnView = new View(context);
        }
        else {
            // Only views tagged with a GroupHolder are candidates for reuse.
            if (convertView != null && convertView.getTag() instanceof GroupHolder) {
                holder = (GroupHolder)convertView.getTag();
            }

            // The root id shows which layout a recycled view came from. When it does not fit
            // isHeader, the layout that does fit is inflated, so header and group views are never
            // mixed.
            if (holder == null || convertView == null || (item.isHeader && convertView.getId() != R.id.navigation_item_header) || (!item.isHeader && convertView.getId() != R.id.navigation_item_group)) {
                holder = new GroupHolder();
                convertView = inflater.inflate(item.isHeader ? R.layout.navigation_item_header_02 : R.layout.navigation_item_group, parent, false);
                holder.image = convertView.findViewById(R.id.image);
                holder.image2 = convertView.findViewById(R.id.image2);
                holder.title = convertView.findViewById(R.id.text);
                holder.image3 = convertView.findViewById(R.id.image3);
                holder.noIconSpacer = convertView.findViewById(R.id.no_icon_spacer);
                convertView.setTag(holder);
            }

            if (item.isHeader) {
                Drawable headerIcon = null;
                // Only the "internet" and "emergencyCall" header types set a background and text
                // color. Other header types set neither.
                if (item.item.getType().equals("internet")) {
                    headerIcon = parent.getContext().getResources().getDrawable(R.drawable.ic_internet_30dp);
                    convertView.setBackgroundResource(R.drawable.color_gray_cfcfcf);
                    if (holder.title != null)
                        holder.title.setTextColor(parent.getResources().getColor(R.color.textColorPrimary));
                }
                else if ("emergencyCall".equals(item.item.getType())) {
                    convertView.setBackgroundResource(R.drawable.color_bahn_red);
                    if (holder.title != null)
                        holder.title.setTextColor(parent.getResources().getColor(R.color.white));
                }

                // headerIcon is null for every type except "internet", so for those types image2
                // is cleared while still being made visible.
                if (holder.image2 != null) {
                    if (headerIcon != holder.image2.getDrawable())
                        holder.image2.setImageDrawable(headerIcon);
                    holder.image2.setVisibility(View.VISIBLE);
                }
                if (holder.title != null) {
                    holder.title.setText(item.item.getLabel());
                    holder.title.setVisibility(View.VISIBLE);
                }
            }
            else {
                final boolean showLogo = Session.showFlags();

                if (holder.image != null) {
                    // Groups without children show no arrow. Groups with children show a down
                    // arrow when expanded and a right arrow when collapsed.
                    if (getChildrenCount(groupPosition) == 0) {
                        holder.image.setImageDrawable(null);
                    }
                    else {
                        holder.image.setImageResource(isExpanded ? R.drawable.ic_arrow_bottom_24dp : R.drawable.ic_arrow_right_gray_24dp);
                    }
                }
                // Language groups use a fixed language drawable instead of an image path, which
                // matches setData skipping them when it looks for paths.
                if (item.item.getType().equals("language")) {
                    boolean imageAvailable = true;

                    if (holder.image2 != null) {
                        // The "hasImage" tag records that image2 already holds the language state
                        // list, so the list is built once per view. A view reused from a path row
                        // carries the path in its tag and is rebuilt.
                        if (!"hasImage".equals(holder.image2.getTag())) {
                            holder.image2.setTag("hasImage");
                            final Drawable imageNormal = parent.getContext().getResources().getDrawable(R.drawable.ic_language_30dp_unselected);
                            final Drawable imagePressed = parent.getContext().getResources().getDrawable(R.drawable.ic_language_30dp_unselected);
                            // wrap it, so that the color-filter does not affect any other drawable
                            imagePressed.setColorFilter(resources.getColor(R.color.nav_item_highlight), PorterDuff.Mode.SRC_ATOP);
                            Drawable resImage = new NoColorFilterWrapperDrawable(imagePressed);

                            StateListDrawable res = new StateListDrawable();
                            // Same ordering as for the child flags: pressed and selected use the
                            // tinted wrapper, and the empty state set falls back to the untinted
                            // drawable.
                            res.addState(new int[]{android.R.attr.state_pressed},  resImage);
                            res.addState(new int[]{android.R.attr.state_selected}, resImage);
                            res.addState(new int[0], imageNormal);
                            holder.image2.setImageDrawable(res);
                        }
                        // A row recycled from a group without icon comes with image2 hidden.
                        holder.image2.setVisibility(View.VISIBLE);
                        holder.image2.setSelected(item.isSelected);
                    }
                    if (holder.image3 != null) {
                        holder.image3.setVisibility(showLogo ? View.VISIBLE : View.GONE);

                        if (showLogo) {
                            // When flags are enabled, the current language flag replaces the
                            // title. If there is no flag path, or the drawer shows no icons,
                            // image3 is hidden and the title stays visible.
                            final String path = Session.getCurrentLanguageFlag(parent.getContext());
                            if (path != null) {
                                Drawable image = GraphicUtils.getDrawableForLanguageMenu(parent.getContext(), path, null, -1, -1);
                                holder.image3.setImageDrawable(image);
                            }
                            else {
                                holder.image3.setImageDrawable(null);
                                holder.image3.setVisibility(View.GONE);
                                imageAvailable = false;
                            }
                        }
                    }

                    if (holder.title != null) {
                        // With showLogo false, the title is always shown whatever imageAvailable
                        // is. It is hidden only when all three conditions hold.
                        holder.title.setVisibility(showLogo && imageAvailable && aShowIcons ? View.GONE : View.VISIBLE);
                    }
                }
                else if (Helper.ensureValidString(item.item.getImagePath())) {
                    if (holder.image2 != null) {
                        final String path = item.item.getImagePath();
                        if (path != null) {
                            if (!path.equals(holder.image2.getTag())) {
                                holder.image2.setTag(path);
                                final Drawable imageNormal = GraphicUtils.getIconDrawable(parent.getContext(), path, null, -1, -1);
                                final Drawable imagePressed = GraphicUtils.getIconDrawable(parent.getContext(), path, null, -1, -1);

                                // If no pressed copy could be loaded, the normal drawable is set
                                // on its own, with no tint for the pressed or selected state.
                                if (imagePressed != null) {
                                    // wrap it, so that the color-filter does not affect any other drawable
                                    imagePressed.setColorFilter(resources.getColor(R.color.nav_item_highlight), PorterDuff.Mode.SRC_ATOP);
                                    Drawable resImage = new NoColorFilterWrapperDrawable(imagePressed);

                                    StateListDrawable res = new StateListDrawable();
                                    res.addState(new int[]{android.R.attr.state_pressed},  resImage);
                                    res.addState(new int[]{android.R.attr.state_selected}, resImage);
                                    res.addState(new int[0], imageNormal);
                                    holder.image2.setImageDrawable(res);
                                }
                                else {
                                    holder.image2.setImageDrawable(imageNormal);
                                }
                            }
                            holder.image2.setVisibility(View.VISIBLE);
                            holder.image2.setSelected(item.isSelected);
                        } else {
                            holder.image2.setImageDrawable(null);
                            holder.image2.setVisibility(View.GONE);
                        }
                    }
                    holder.title.setVisibility(View.VISIBLE);

                    if (holder.image3 != null) {
                        // image3 carries only the language flag, so path rows hide it in case the
                        // view showed a language row before.
                        holder.image3.setVisibility(View.GONE);
                    }
                }
                else {
                    // Rows with neither the language type nor an image path show text only.
                    if (holder.image2 != null) {
                        holder.image2.setVisibility(View.GONE);
                    }
                    if (holder.title != null) {
                        holder.title.setVisibility(View.VISIBLE);
                    }
                    if (holder.image3 != null) {
                        holder.image3.setVisibility(View.GONE);
                    }
                }

                // setText runs only when the label differs from the text already shown.
                if (!TextUtils.equals(holder.title.getText(), item.item.getLabel())) {
                    holder.title.setText(item.item.getLabel());
                }
                holder.title.setSelected(item.isSelected);
            }

            // This runs after the per-type code for headers and groups alike, so it overrides the
            // visibility set above. With no icons, the image2 slot, the arrow and the flag are all
            // hidden.
            if (!aShowIcons) {
                if (holder.image2 != null) {
                    // If image2 sits in a parent with id image2_container, the whole parent is
                    // hidden, so it takes no layout space either. Otherwise only image2 itself is
                    // hidden.
                    if (((View)holder.image2.getParent()).getId() == R.id.image2_container) {
                        ((View)holder.image2.getParent()).setVisibility(View.GONE);
                    }
                    else {
                        holder.image2.setVisibility(View.GONE);
                    }
                }
                if (holder.image != null) {
                    holder.image.setVisibility(View.GONE);
                }
                if (holder.image3 != null) {
                    holder.image3.setVisibility(View.GONE);
                }
            }
            else {
                // A row recycled from data without icons comes with these hidden.
                if (holder.image2 != null && ((View)holder.image2.getParent()).getId() == R.id.image2_container) {
                    ((View)holder.image2.getParent()).setVisibility(View.VISIBLE);
                }
                // Only the container and the arrow are restored here. The visibility of image2 and
                // image3 comes from the per-type code above.
                if (holder.image != null) {
                    holder.image.setVisibility(View.VISIBLE);
                }
            }
            if (holder.noIconSpacer != null) {
                // The spacer is visible exactly when the icons are hidden.
                holder.noIconSpacer.setVisibility(aShowIcons ? View.GONE : View.VISIBLE);
            }

            returnView = convertView;
        }

        return returnView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        // Expanding a different group first asks the list view to collapse the one expanded
        // before, while expanding the same group again skips that step. On the first expansion, -1
        // is passed.
        if (groupPosition != lastExpandedGroupPosition) {
            listView.collapseGroupWithAnimation(lastExpandedGroupPosition);
        }
        super.onGroupExpanded(groupPosition);
        // This is recorded after super.onGroupExpanded, so during that call the field still holds
        // the previous group.
        lastExpandedGroupPosition = groupPosition;
    }

    /**
     * The value is not cleared when that group collapses, because nothing in this class resets it.
     */
    public int getLastExpandedGroupPosition() {
        return lastExpandedGroupPosition;
    }
}

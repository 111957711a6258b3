/*
 * Static helpers for walking Android view hierarchies: depth-first searches through ViewGroup
 * children by tag, class or id, upward walks through parents, measure-spec building so a view can
 * be measured before layout, and a recursive scroll back to the start. Searches check a view
 * before its children and visit children in index order, so the first match returned is the first
 * in that pre-order. Four private listener classes pass adapter click and selection events by
 * reflection to a public method, named at construction, on the Context of the AdapterView. Each
 * caches the Method it looked up and looks it up again only when that Context changes.
 */
package de.evlator.ui.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ScrollView;

import de.evlator.player_library.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.LinkedList;

@SuppressWarnings ("unused")
public class ViewUtil {

  private ViewUtil() {
  }

  // Collects every view in the tree whose tag under pKey is non-null, including pView itself, in
  // pre-order; the list is empty when nothing matches.
  public static Collection<View> findViewsWithTagKey(final View pView, final int pKey) {
    final Collection<View> result = new LinkedList<View>();
    findViewsWithTagKey(pView, pKey, result);
    return result;
  }

  // Unlike findViewsByClass, this keeps descending into a group's children even after the group
  // itself matched, so nested tagged views are all returned.
  private static void findViewsWithTagKey(final View pView, final int pKey, final Collection<View> pViews) {
    if (pView.getTag(pKey) != null) {
      pViews.add(pView);
    }
    if (pView instanceof ViewGroup) {
      for (int i = 0, cntChilds = ((ViewGroup) pView).getChildCount(); i < cntChilds; i++) {
        findViewsWithTagKey(((ViewGroup) pView).getChildAt(i), pKey, pViews);
      }
    }
  }

  // Returns the first view in pre-order whose tag under pKey equals pTag, using pTag's equals. A
  // null view or null tag returns null at once, so a search for views with no tag is not possible
  // here.
  @Nullable
  public static View findViewByTag(final View pView, final int pKey, final Object pTag) {
    if ((pView != null) && (pTag != null)) {
      if (!pTag.equals(pView.getTag(pKey))) {
        if (pView instanceof ViewGroup) {
          for (int i = 0, cntChilds = ((ViewGroup) pView).getChildCount(); i < cntChilds; i++) {
            final View child = findViewByTag(((ViewGroup) pView).getChildAt(i), pKey, pTag);
            if (child != null) {
              return child;
            }
          }
        }
      } else {
        return pView;
      }
    }
    return null;
  }

  // Each array element is tested and then searched through its descendants before the next
  // element, so a match deep inside the first view wins over a direct match later in the array.
  public static <T> T findViewByClass(final View[] pViews, final Class<T> pClass) {
    if (pViews != null) {
      for (final View view : pViews) {
        if (pClass.isInstance(view)) {
          return (T) view;
        }
        if (view instanceof ViewGroup) {
          for (int i = 0, cntChilds = ((ViewGroup) view).getChildCount(); i < cntChilds; i++) {
            final T child = findViewByClass(((ViewGroup) view).getChildAt(i), pClass);
            if (child != null) {
              return child;
            }
          }
        }
      }
    }
    return null;
  }

  public static <T> T findViewByClass(final View pView, final Class<T> pClass) {
    if (pClass.isInstance(pView)) {
      return (T) pView;
    }
    if (pView instanceof ViewGroup) {
      for (int i = 0, cntChilds = ((ViewGroup) pView).getChildCount(); i < cntChilds; i++) {
        final T child = findViewByClass(((ViewGroup) pView).getChildAt(i), pClass);
        if (child != null) {
          return child;
        }
      }
    }
    return null;
  }

  // A matching view is added but its children are not searched, so a matching view nested inside
  // another matching view is left out of the result.
  public static <T> Collection<T> findViewsByClass(final View pView, final Class<T> pClass) {
    final Collection<T> result = new LinkedList<T>();
    findViewsByClass(pView, pClass, result);
    return result;
  }

  private static <T> void findViewsByClass(final View pView, final Class<T> pClass, final Collection<T> pViews) {
    if (pClass.isInstance(pView)) {
      pViews.add((T) pView);
    } else {
      if (pView instanceof ViewGroup) {
        for (int i = 0, cntChilds = ((ViewGroup) pView).getChildCount(); i < cntChilds; i++) {
          findViewsByClass(((ViewGroup) pView).getChildAt(i), pClass, pViews);
        }
      }
    }
  }

  // Starts with pView itself. A parent that is a ViewParent but not a View is skipped by climbing
  // further, and null is returned once the chain runs out without a match.
  public static <T extends View> T findParentViewByClass(View pView, final Class<T> pClass) {
    while ((pView != null) && (!pClass.isInstance(pView))) {
      ViewParent viewParent = pView.getParent();
      while ((viewParent != null) && (!(viewParent instanceof View))) {
        viewParent = viewParent.getParent();
      }
      pView = (View) viewParent;
    }
    return (T) pView;
  }

  // Starts with pView itself and returns null when no ancestor has the id. The walk ends at the
  // first parent that is not a View, such as the window's root.
  public static View findParentViewById(View pView, final int pViewId) {
    while ((pView != null) && (pView.getId() != pViewId)) {
      pView = (pView.getParent() instanceof View) ? (View) pView.getParent() : null;
    }
    return pView;
  }

  // Searches only the direct children of pView's parent, so pView itself is returned when it
  // carries the id. Returns null when the parent is missing or not a ViewGroup; pView must not be
  // null.
  public static View findSiblingViewById(final View pView, final int pSiblingViewId) {
    final ViewParent viewParent = pView.getParent();
    if (viewParent instanceof ViewGroup) {
      for (int i = 0, cntChilds = ((ViewGroup) viewParent).getChildCount(); i < cntChilds; i++) {
        final View siblingView = ((ViewGroup) viewParent).getChildAt(i);
        if (siblingView.getId() == pSiblingViewId) {
          return siblingView;
        }
      }
    }
    return null;
  }

  // View.findViewById also matches the view itself, so each element and then its subtree is
  // searched in array order; the elements must not be null.
  public static View findViewById(final View[] pViews, final int pId) {

    if (pViews != null) {
      for (final View view : pViews) {
        final View result = view.findViewById(pId);
        if (result != null) {
          return result;
        }
      }
    }

    return null;
  }

  public static View[] getViews(final ViewGroup pParent) {
    return getViews(pParent, 0);
  }

  // Copies the children from pOffset onward, so 5 children with offset 2 give an array of 3
  // holding children 2, 3 and 4. A null parent, or an offset equal to or above the child count,
  // returns null and not an empty array.
  public static View[] getViews(final ViewGroup pParent, final int pOffset) {
    if ((pParent != null) && (pParent.getChildCount() > pOffset)) {
      final View[] views = new View[pParent.getChildCount() - pOffset];
      for (int i = 0; i < views.length; i++) {
        views[i] = pParent.getChildAt(i + pOffset);
      }
      return views;
    }
    return null;
  }

  // Takes the laid-out height and falls back to the measured height when layout has not given one
  // yet; that value can still be 0 if the view was never measured.
  public static int getHeight(final View pView) {
    if (pView != null) {
      int result = pView.getHeight();
      if (result <= 0) {
        result = pView.getMeasuredHeight();
      }
      return result;
    } else {
      return 0;
    }
  }

  // Measures the view against the given parent size only when it has no laid-out height, so a view
  // that is already laid out keeps its current measurement.
  public static int getHeight(final View pView, final int pParentWidth, final int pParentHeight) {
    if (pView != null) {
      int result = pView.getHeight();
      if (result <= 0) {
        measure(pView, pParentWidth, pParentHeight);
        result = pView.getMeasuredHeight();
      }
      return result;
    } else {
      return 0;
    }
  }

  // Measures pView as its parent would, turning each dimension of its layout params into a spec; a
  // view without layout params is treated as wrapping its content in both directions.
  public static void measure(final View pView, final int pParentWidth, final int pParentHeight) {
    final ViewGroup.LayoutParams layoutParams = pView.getLayoutParams();
    if (layoutParams != null) {
      pView.measure(prepareMeasureSpec(pParentWidth, layoutParams.width), prepareMeasureSpec(pParentHeight, layoutParams.height));
    } else {
      pView.measure(prepareMeasureSpec(pParentWidth, ViewGroup.LayoutParams.WRAP_CONTENT), prepareMeasureSpec(pParentHeight, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
  }

  // Maps a layout-param size to a MeasureSpec. Wrapping content allows up to the parent size,
  // matching the parent takes exactly that size, and a fixed size is exact, so a parent of 480 and
  // a child of 100 gives EXACTLY 100. Any other negative value yields an UNSPECIFIED spec.
  public static int prepareMeasureSpec(final int pParentSize, final int pChildSize) {
    if (pChildSize == ViewGroup.LayoutParams.WRAP_CONTENT) {
      return View.MeasureSpec.makeMeasureSpec(pParentSize, View.MeasureSpec.AT_MOST);
    } else if (pChildSize == ViewGroup.LayoutParams.MATCH_PARENT) {
      return View.MeasureSpec.makeMeasureSpec(pParentSize, View.MeasureSpec.EXACTLY);
    } else if (pChildSize >= 0) {
      return View.MeasureSpec.makeMeasureSpec(pChildSize, View.MeasureSpec.EXACTLY);
    } else {
      return View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.UNSPECIFIED);
    }
  }

  // Returns true once one view has been scrolled to its origin. Only that first view is scrolled
  // and later siblings are left as they are.
  @TargetApi (Build.VERSION_CODES.JELLY_BEAN)
  public static boolean scrollToBegin(final View pView) {
    if (pView instanceof WebView) {
      pView.scrollTo(0, 0);
      return true;
    } else if (pView instanceof ScrollView) {
      pView.scrollTo(0, 0);
      return true;
    } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && pView.isScrollContainer()) {
      pView.scrollTo(0, 0);
      return true;
    } else if (pView instanceof ViewGroup) {
      // Children are tried only when the view itself is not a scroll target, so the first
      // scrollable descendant in pre-order stops the search.
      for (int i = 0, cntChilds = ((ViewGroup) pView).getChildCount(); i < cntChilds; i++) {
        if (scrollToBegin(((ViewGroup) pView).getChildAt(i))) {
          return true;
        }
      }
    }
    return false;
  }

  // Passes an item click to a public method named methodName on the AdapterView's Context, which
  // takes the same four arguments as onItemClick.
  private static class OnItemClickDelegate implements AdapterView.OnItemClickListener {

    /**
     * Cached lookup result for context; null when the lookup failed, and it then stays null until
     * the Context changes, so later clicks are dropped without a new lookup.
     */
    private       Method  method;
    /**
     * Compared by identity, so only a different Context instance leads to a new lookup.
     */
    private       Context context;
    private final String  methodName;

    public OnItemClickDelegate(final String pMethodName) {
      methodName = pMethodName;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

      if (parent.getContext() != context) {

        context = parent.getContext();
        method = null;

        try {
          // getMethod finds public methods only, inherited ones included, and needs the exact
          // parameter types, so the primitive int and long must match the target's signature.
          method = context.getClass().getMethod(methodName, AdapterView.class, View.class, int.class, long.class);
        } catch (final SecurityException e) {
          Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
        } catch (final NoSuchMethodException e) {
          Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
        }

      }

      if (method != null) {

        try {
          // Failures are logged and not rethrown; an exception thrown by the target method comes
          // wrapped in InvocationTargetException and is logged the same way.
          method.invoke(parent.getContext(), parent, view, position, id);
        } catch (final IllegalArgumentException e) {
          Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
        } catch (final IllegalAccessException e) {
          Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
        } catch (final InvocationTargetException e) {
          Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
        }

      }

    }

  }

  // Passes only the clicked adapter item to a one-argument public method named methodName on the
  // Context, choosing the overload by the item's runtime class.
  private static class OnItemClickDereferencedDelegate implements AdapterView.OnItemClickListener {

    private       Method  method;
    private       Context context;
    private final String  methodName;

    public OnItemClickDereferencedDelegate(final String pMethodName) {
      methodName = pMethodName;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

      Object item = null;

      if (parent.getContext() != context) {

        context = parent.getContext();
        method = null;

        // The item is fetched here during a lookup and reused below, so getItemAtPosition runs
        // once per click.
        item = parent.getItemAtPosition(position);
        if (item == null) {
          // no item to match the parameter type: take the first public instance method with one parameter
          loop: for (final Method m : context.getClass().getMethods()) {
            // getMethods returns public methods only, in no fixed order, so when several
            // one-parameter overloads share the name, which one is picked is not defined; it is
            // then invoked with a null item.
            if (((m.getModifiers() & Modifier.PUBLIC) == Modifier.PUBLIC) &&
                ((m.getModifiers() & Modifier.STATIC) != Modifier.STATIC) &&
                m.getName().equals(methodName) &&
                m.getParameterTypes().length == 1) {
              method = m;
              break loop;
            }
          }
        } else {

          try {
            // getMethod matches the exact runtime class, so a target declared with a supertype or
            // interface parameter is not found and the lookup is logged as failed.
            method = context.getClass().getMethod(methodName, item.getClass());
          } catch (final SecurityException e) {
            Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
          } catch (final NoSuchMethodException e) {
            Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
          }

        }

      }

      // While the Context stays the same, the Method found for the first item is reused for every
      // later item.
      if (method != null) {

        // Only needed when no lookup ran on this click, because the item was then not fetched
        // above.
        if (item == null) {
          item = parent.getItemAtPosition(position);
        }

        try {
          method.invoke(parent.getContext(), item);
        } catch (final IllegalArgumentException e) {
          Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
        } catch (final IllegalAccessException e) {
          Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
        } catch (final InvocationTargetException e) {
          Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
        }

      }

    }

  }

  // Passes selection events to a public four-argument method named methodName on the Context, the
  // same signature as onItemSelected.
  private static class OnItemSelectedDelegate implements AdapterView.OnItemSelectedListener {

    private       Method  method;
    private       Context context;
    private final String  methodName;

    public OnItemSelectedDelegate(final String pMethodName) {
      methodName = pMethodName;
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {

      if (parent.getContext() != context) {

        context = parent.getContext();
        method = null;

        try {
          method = context.getClass().getMethod(methodName, AdapterView.class, View.class, int.class, long.class);
        } catch (final SecurityException e) {
          Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
        } catch (final NoSuchMethodException e) {
          Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
        }

      }

      if (method != null) {

        try {
          method.invoke(parent.getContext(), parent, view, position, id);
        } catch (final IllegalArgumentException e) {
          Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
        } catch (final IllegalAccessException e) {
          Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
        } catch (final InvocationTargetException e) {
          Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
        }

      }

    }

    /**
     * Calls the same target method as onItemSelected, so it looks up and caches the Method the
     * same way if the Context has changed.
     */
    @Override
    public void onNothingSelected(final AdapterView<?> parent) {

      if (parent.getContext() != context) {

        context = parent.getContext();
        method = null;

        try {
          method = context.getClass().getMethod(methodName, AdapterView.class, View.class, int.class, long.class);
        } catch (final SecurityException e) {
          Log.e(this, ".onNothingSelected(...)", e);
        } catch (final NoSuchMethodException e) {
          Log.e(this, ".onNothingSelected(...)", e);
        }

      }

      if (method != null) {

        try {
          // Passes a null view, INVALID_POSITION and INVALID_ROW_ID, so the target method can tell
          // a cleared selection from a real one by its position.
          method.invoke(parent.getContext(), parent, null, AdapterView.INVALID_POSITION, AdapterView.INVALID_ROW_ID);
        } catch (final IllegalArgumentException e) {
          Log.e(this, ".onNothingSelected(...)", e);
        } catch (final IllegalAccessException e) {
          Log.e(this, ".onNothingSelected(...)", e);
        } catch (final InvocationTargetException e) {
          Log.e(this, ".onNothingSelected(...)", e);
        }

      }

    }

  }

  // Passes only the selected adapter item to a one-argument public method named methodName on the
  // Context, found by the item's runtime class.
  private static class OnItemSelectedDereferencedDelegate implements AdapterView.OnItemSelectedListener {

    private       Method  method;
    private       Context context;
    private final String  methodName;

    public OnItemSelectedDereferencedDelegate(final String pMethodName) {
      methodName = pMethodName;
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {

      Object item = null;

      if (parent.getContext() != context) {

        context = parent.getContext();
        method = null;

        item = parent.getItemAtPosition(position);
        // Unlike the click variant, there is no fallback for a null item: the Method stays null
        // and selections are dropped until the Context changes.
        if (item != null) {
          try {
            method = context.getClass().getMethod(methodName, item.getClass());
          } catch (final SecurityException e) {
            Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
          } catch (final NoSuchMethodException e) {
            Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
          }
        }

      }

      if (method != null) {

        // Fetched here when this selection caused no lookup, so the current position's item is
        // passed to the cached Method.
        if (item == null) {
          item = parent.getItemAtPosition(position);
        }

        try {
          method.invoke(parent.getContext(), item);
        } catch (final IllegalArgumentException e) {
          Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
        } catch (final IllegalAccessException e) {
          Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
        } catch (final InvocationTargetException e) {
          Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
        }

      }

    }

    /**
     * Clearing the selection is not forwarded; the item-only target has no item to receive.
     */
    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
    }

  }

}

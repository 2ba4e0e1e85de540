/*
 * Implements an action mode that renders through an ActionBarContextView and routes its menu
 * events to a client Callback. The constructor builds a MenuBuilder on the context view's context,
 * with items shown as actions if room, and registers this object as the menu's callback. Item
 * selection therefore flows to onActionItemClicked, and a menu mode change re-runs
 * onPrepareActionMode before the overflow opens. Title, subtitle and custom view are stored on the
 * context view; only the custom view is also held here, weakly.
 */
package actionmode;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

public class StandaloneActionMode extends ActionMode implements MenuBuilder.Callback {
  public Context context;

  public MenuBuilder menu;

  public Callback callback;

  public ActionBarContextView contextView;

  /**
   * Guards finish so onDestroyActionMode fires at most once; nothing here resets it.
   */
  public boolean finished;

  /**
   * Weak so this mode does not keep the view alive; getCustomView returns null once the view is
   * collected or after setCustomView(null).
   */
  public WeakReference<View> customViewReference;

  public boolean focusable;

  public StandaloneActionMode(Context context, ActionBarContextView actionBarContextView, Callback callback, boolean focusable) {
    this.context = context;
    this.contextView = actionBarContextView;
    this.callback = callback;
    this.menu = new MenuBuilder(actionBarContextView.getContext()).setDefaultShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    this.menu.setCallback(this);
    this.focusable = focusable;
  }

  @Override
  public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
    return this.callback.onActionItemClicked(this, menuItem);
  }

  @Override
  public void onMenuModeChange(MenuBuilder menuBuilder) {
    // Re-prepares the menu through the callback before showing the context view's overflow menu.
    invalidate();
    this.contextView.showOverflowMenu();
  }

  @Override
  public void finish() {
    if (!this.finished) {
      this.finished = true;
      this.callback.onDestroyActionMode(this);
    }
  }

  @Override
  public View getCustomView() {
    WeakReference<View> weakReference = this.customViewReference;
    if (weakReference != null) {
      return weakReference.get();
    }
    return null;
  }

  @Override
  public Menu getMenu() {
    return this.menu;
  }

  @Override
  public MenuInflater getMenuInflater() {
    // Builds a fresh inflater on each call, using the context view's context rather than the
    // constructor's context.
    return new SupportMenuInflater(this.contextView.getContext());
  }

  @Override
  public CharSequence getSubtitle() {
    return this.contextView.getSubtitle();
  }

  @Override
  public CharSequence getTitle() {
    return this.contextView.getTitle();
  }

  @Override
  public void invalidate() {
    this.callback.onPrepareActionMode(this, this.menu);
  }

  @Override
  public boolean isViewTitleOptional() {
    return this.contextView.isTitleOptional();
  }

  @Override
  public void setCustomView(View view) {
    this.contextView.setCustomView(view);
    this.customViewReference = view != null ? new WeakReference<>(view) : null;
  }

  @Override
  public void setSubtitle(int resId) {
    // Resolves the resource string with the constructor's context, then delegates to the
    // CharSequence overload.
    setSubtitle(this.context.getString(resId));
  }

  @Override
  public void setSubtitle(CharSequence charSequence) {
    this.contextView.setSubtitle(charSequence);
  }

  @Override
  public void setTitle(int resId) {
    setTitle(this.context.getString(resId));
  }

  @Override
  public void setTitle(CharSequence charSequence) {
    this.contextView.setTitle(charSequence);
  }

  @Override
  public void setTitleOptional(boolean titleOptional) {
    super.setTitleOptional(titleOptional);
    this.contextView.setTitleOptional(titleOptional);
  }
}

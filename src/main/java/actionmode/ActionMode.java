/*
 * Defines the abstract contract for a contextual action mode: subclasses supply title, subtitle,
 * menu, custom view and lifecycle handling, while the base stores an arbitrary tag and a
 * title-optional flag. Callback receives creation, preparation, item-click and destruction events
 * from the mode.
 */
package actionmode;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public abstract class ActionMode {
  /**
   * Kept only in the base; subclasses may also push it to their view, as StandaloneActionMode
   * does.
   */
  public boolean titleOptional;

  public Object tag;

  public abstract void finish();

  public abstract View getCustomView();

  public abstract Menu getMenu();

  public abstract MenuInflater getMenuInflater();

  public abstract CharSequence getSubtitle();

  public Object getTag() {
    return this.tag;
  }

  public abstract CharSequence getTitle();

  public abstract void invalidate();

  public abstract boolean isViewTitleOptional();

  public boolean isTitleOptional() {
    return this.titleOptional;
  }

  public abstract void setCustomView(View view);

  public abstract void setSubtitle(int resId);

  public abstract void setSubtitle(CharSequence charSequence);

  public void setTag(Object obj) {
    this.tag = obj;
  }

  public abstract void setTitle(int resId);

  public abstract void setTitle(CharSequence charSequence);

  public void setTitleOptional(boolean titleOptional) {
    this.titleOptional = titleOptional;
  }

  public interface Callback {

    boolean onActionItemClicked(ActionMode mode, MenuItem menuItem);

    boolean onCreateActionMode(ActionMode mode, Menu menu);

    void onDestroyActionMode(ActionMode mode);

    boolean onPrepareActionMode(ActionMode mode, Menu menu);
  }
}

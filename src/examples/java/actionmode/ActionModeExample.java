/*
 * Drives a contextual action mode by hand under Robolectric. The callback fills the menu with two
 * items and prints each lifecycle step. The test then sets the title, subtitle, custom view and
 * title-optional flag, and selects a menu item. It invalidates and finishes the mode, then prints
 * what the ActionBarContextView and the mode hold at the end.
 */
package actionmode;

import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.ActionBarContextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts a contextual action mode on an ActionBarContextView and prints what happens. */
@RunWith(RobolectricTestRunner.class)
public class ActionModeExample {
  @Test
  public void run() {
    // The AppCompat light theme supplies the theme attributes that the AppCompat
    // ActionBarContextView reads when it is constructed from this context.
    ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
        androidx.appcompat.R.style.Theme_AppCompat_Light);
    ActionBarContextView view = new ActionBarContextView(context);
    StandaloneActionMode mode = new StandaloneActionMode(context, view, new ActionMode.Callback() {
      public boolean onCreateActionMode(ActionMode m, Menu menu) {
        menu.add(0, 1, 0, "Copy");
        menu.add(0, 2, 0, "Delete");
        System.out.println("[actionmode] created with " + menu.size() + " items");
        return true;
      }
      public boolean onPrepareActionMode(ActionMode m, Menu menu) {
        System.out.println("[actionmode] prepared, " + menu.size() + " items");
        return true;
      }
      public boolean onActionItemClicked(ActionMode m, MenuItem item) {
        System.out.println("[actionmode] clicked " + item.getTitle());
        return true;
      }
      public void onDestroyActionMode(ActionMode m) {
        System.out.println("[actionmode] destroyed");
      }
    }, true);
    // The test calls the callback's onCreateActionMode itself, through the mode's callback field,
    // so the menu holds Copy (id 1) and Delete (id 2) before anything else touches it.
    mode.callback.onCreateActionMode(mode, mode.getMenu());
    mode.setTitle("2 selected");
    mode.setSubtitle("of 5 photos");
    TextView custom = new TextView(context);
    custom.setText("custom view");
    mode.setCustomView(custom);
    mode.setTitleOptional(true);
    // Id 2 is the Delete item added in onCreateActionMode, so this selects Delete.
    mode.getMenu().performIdentifierAction(2, 0);
    mode.invalidate();
    mode.finish();
    // finish runs a second time on a mode that is already finished. The count of destroyed lines
    // printed shows how the mode handles the repeat.
    mode.finish();
    // The title and subtitle are read back from the view, not the mode, so the output shows
    // whether the setters reached the view. The cast holds because the custom view set above is a
    // TextView.
    System.out.println("[actionmode] view title=" + view.getTitle() + " subtitle=" + view.getSubtitle()
        + " titleOptional=" + view.isTitleOptional() + " custom=" + ((TextView) mode.getCustomView()).getText());
  }
}

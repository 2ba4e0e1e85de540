/*
 * Checks that a StandaloneActionMode hands its title, subtitle, custom view and title-optional
 * flag to an ActionBarContextView. It also checks that a menu click, invalidate and finish reach
 * its callback, which records each one as a string in seen.
 */
package actionmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.ActionBarContextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StandaloneActionModeTest {
  private final List<String> seen = new ArrayList<>();
  private StandaloneActionMode mode;
  private ActionBarContextView view;

  @Before
  public void setUp() {
    ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
        androidx.appcompat.R.style.Theme_AppCompat_Light);
    view = new ActionBarContextView(context);
    mode = new StandaloneActionMode(context, view, new ActionMode.Callback() {
      public boolean onActionItemClicked(ActionMode m, MenuItem item) { seen.add("click " + item.getTitle()); return true; }
      public boolean onCreateActionMode(ActionMode m, Menu menu) { menu.add(0, 1, 0, "Copy"); return true; }
      public void onDestroyActionMode(ActionMode m) { seen.add("destroy"); }
      public boolean onPrepareActionMode(ActionMode m, Menu menu) { seen.add("prepare " + menu.size()); return true; }
    }, false);
    // setUp calls onCreateActionMode itself so that the menu holds the "Copy" item with id 1 that
    // the test clicks; that callback adds nothing to seen.
    mode.callback.onCreateActionMode(mode, mode.getMenu());
  }

  @Test
  public void titleAndClicksInvalidateAndFinishReachTheViewAndTheCallback() {
    View custom = new View(view.getContext());
    mode.setTitle("Two selected");
    mode.setSubtitle("of five");
    mode.setCustomView(custom);
    mode.setTitleOptional(true);
    assertEquals("Two selected of five", view.getTitle() + " " + view.getSubtitle());
    assertSame(custom, mode.getCustomView());
    assertTrue(mode.isViewTitleOptional());
    mode.getMenu().performIdentifierAction(1, 0);
    mode.invalidate();
    mode.finish();
    // The second finish must not reach onDestroyActionMode again, since seen is expected to hold
    // "destroy" once.
    mode.finish();
    // The expected order is the click, then the prepare that invalidate triggers (seeing one menu
    // item), then a single destroy.
    assertEquals(List.of("click Copy", "prepare 1", "destroy"), seen);
  }
}

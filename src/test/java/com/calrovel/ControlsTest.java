/*
 * Checks two UI controls under Robolectric: the column grid layout manager's span count once its
 * list is laid out at a known width, and the checkbox preference's binding of its title view. The
 * span tests share one helper that builds an activity, gives the list a width of exactly twice the
 * screen and runs layout, leaving the list and grid in fields so a test can keep working with the
 * same views. The preference test binds a hand-built row and reads the title view afterwards.
 */
package com.calrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * Set by the span helper and read again by the large-screen test, so that test must call the
     * helper first.
     */
    private RecyclerView list;
    private ColumnGridLayoutManager grid;

    /** The span count a grid of default 2 ends with in a view twice the screen's width. */
    private int spanCountInAViewTwiceTheScreenWide() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new RecyclerView(activity);
        // The 2 is the default span count that both span tests measure against.
        grid = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(grid);
        // A fixed width of twice the screen, rather than MATCH_PARENT, makes the expected span
        // count depend only on the screen size.
        activity.setContentView(list, new ViewGroup.LayoutParams(
                2 * ScreenUtils.getScreenWidth(activity), ViewGroup.LayoutParams.MATCH_PARENT));
        // Layout is posted to the main looper, so idling it is what makes the list measure and the
        // grid pick its span count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Guards the premise: if the list did not get the requested width, the span assertions
        // would be measuring something else.
        assertEquals(2 * ScreenUtils.getScreenWidth(activity), list.getWidth());
        return grid.getSpanCount();
    }

    @Test
    public void aNormalScreenKeepsTheDefaultSpanCount() {
        // On a default-sized screen the grid keeps 2 even though the view is twice the screen
        // wide.
        assertEquals(2, spanCountInAViewTwiceTheScreenWide());
    }

    @Test
    @Config(qualifiers = "large")
    public void onALargeScreenAWideViewGetsMoreColumnsOnceLaidOut() {
        // column width nearest a half screen: 2 x screen / 4
        assertEquals(4, spanCountInAViewTwiceTheScreenWide());

        // attached again, it searches from the default of 2 once more, not from 4
        ViewGroup parent = (ViewGroup) list.getParent();
        // Detaching and re-adding the same list runs another attach and layout pass on the same
        // grid instance.
        parent.removeView(list);
        parent.addView(list);
        assertEquals(4, grid.getSpanCount());
    }

    @Test
    public void theCheckboxPreferenceLetsItsTitleWrap() {
        Context context = RuntimeEnvironment.getApplication();
        // A row holding the title and checkbox ids that the preference's binding looks up.
        LinearLayout row = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        // Starting single-line is what lets the last assertion show that binding turned wrapping
        // on.
        title.setSingleLine(true);
        row.addView(title);
        CheckBox box = new CheckBox(context);
        box.setId(android.R.id.checkbox);
        row.addView(box);

        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line");
        // The view holder wraps the hand-built row, so binding runs without inflating a preference
        // layout.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertEquals("A title long enough to need a second line", title.getText().toString());
        assertFalse(title.isSingleLine());
    }
}

/*
 * Moves an ExtendedFloatingActionButton down off the screen in step with an AppBarLayout scrolling
 * up in a CoordinatorLayout, and back up as it returns.
 */
package selmevia.timetracker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

public class ScrollingExtendedFABBehavior extends CoordinatorLayout.Behavior<ExtendedFloatingActionButton> {
    public int scrollDistance;

    public ScrollingExtendedFABBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The app bar must travel 55dp to move the button by its full height plus its margin.
        scrollDistance = (int)AppUtils.dpToPx(context, 55.0F);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, ExtendedFloatingActionButton fab, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, ExtendedFloatingActionButton fab, View dependency) {
        if (dependency instanceof AppBarLayout) {

            int fabBottomMargin = ((CoordinatorLayout.LayoutParams)fab.getLayoutParams()).bottomMargin;
            float distanceToScroll = fab.getHeight() + fabBottomMargin;
            // getY turns negative as the app bar scrolls up; a 56px button with a 16px margin and
            // the bar at half scrollDistance give a ratio of -0.5 and a translation of +36px.
            float ratio = (dependency.getY() / scrollDistance);
            fab.setTranslationY(-distanceToScroll * ratio);

        }

        // Returning true tells the parent the button's position changed.
        return true;
    }
}

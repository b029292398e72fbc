/*
 * Animates a view's height over 300 ms by rewriting its layout params height on each frame and
 * requesting a new layout. animateHeight moves from the view's last measured height to a fixed
 * target and hides the view when that target is zero. expandView shows the view, grows it from a
 * given height and ends on wrap_content.
 */
package app.helpers;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

public class ViewHeightAnimator {

    public static void animateHeight(final View view, final int targetHeight) {
        // The start is getMeasuredHeight, the size from the last measure pass, so the view needs
        // to have been laid out before this call.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(view.getMeasuredHeight(), targetHeight);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Writing the height alone does not resize the view; requestLayout makes the
                // parent measure it again with the new value on each frame.
                view.getLayoutParams().height = (int) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Collapsing to 0 ends with GONE so the view no longer takes space; its params
                // height stays 0 from the last frame.
                if (targetHeight == 0){
                    view.setVisibility(View.GONE);
                }else {
                    view.getLayoutParams().height = targetHeight;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        valueAnimator.setDuration(300);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.start();
    }

    public static void expandView(final View view, int current, int target) {
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The height is pinned to current before the view becomes visible, so the view does not
        // first appear at its full size.
        view.getLayoutParams().height = current;
        view.setVisibility(View.VISIBLE);
        ValueAnimator valueAnimator = ValueAnimator.ofInt(current, target);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.getLayoutParams().height = (int) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Ending on wrap_content lets the view resize with later content changes instead
                // of staying fixed at target.
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.setDuration(300);
        // OvershootInterpolator briefly passes the target before settling on it; going from 0 to
        // 200, the height rises above 200 and then comes back to it.
        valueAnimator.setInterpolator(new OvershootInterpolator());
        valueAnimator.start();
    }
}

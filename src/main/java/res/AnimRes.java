/*
 * Each constant copies the id of the matching R.anim entry when the class is initialized. Code in
 * other packages can then refer to animations through res.AnimRes instead of the app's R class.
 */
package res;

import com.zenvoto.mobile_terminal.R;

/** Animation resources the code reads under these names, each standing for the app's R field. */
public final class AnimRes {
    public static final int activity_enter = R.anim.activity_enter;
    public static final int activity_exit = R.anim.activity_exit;
    public static final int anim_slide_in_right = R.anim.anim_slide_in_right;
    public static final int anim_slide_out_left = R.anim.anim_slide_out_left;
    public static final int close_enter = R.anim.close_enter;
    public static final int close_exit = R.anim.close_exit;
    public static final int enter = R.anim.enter;
    public static final int enter_from_left = R.anim.enter_from_left;
    public static final int enter_from_right = R.anim.enter_from_right;
    /**
     * enterAnim and exitAnim are camel-cased names for the enter_anim and exit_anim resources.
     * Every other constant carries its resource's own name.
     */
    public static final int enterAnim = R.anim.enter_anim;
    public static final int exit = R.anim.exit;
    public static final int exit_to_left = R.anim.exit_to_left;
    public static final int exit_to_right = R.anim.exit_to_right;
    public static final int exitAnim = R.anim.exit_anim;
    public static final int fade_in_transition = R.anim.fade_in_transition;
    public static final int fade_out_transition = R.anim.fade_out_transition;
    public static final int fragment_enter = R.anim.fragment_enter;
    public static final int fragment_exit = R.anim.fragment_exit;
    public static final int fragment_pop_enter = R.anim.fragment_pop_enter;
    public static final int fragment_pop_exit = R.anim.fragment_pop_exit;
    public static final int pop_enter = R.anim.pop_enter;
    public static final int pop_exit = R.anim.pop_exit;
    public static final int pop_fade_in_transition = R.anim.pop_fade_in_transition;
    public static final int pop_fade_out_transition = R.anim.pop_fade_out_transition;
    public static final int slide_in_left = R.anim.slide_in_left;
    public static final int slide_in_right = R.anim.slide_in_right;
    public static final int slide_out_left = R.anim.slide_out_left;
    public static final int slide_out_right = R.anim.slide_out_right;
}

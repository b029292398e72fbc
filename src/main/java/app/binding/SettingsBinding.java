/*
 * View binding for the settings layout, with no data-binding variables or dirty flags. inflate and
 * inflateWithParent inflate the layout and pass its root to bind. bind looks up each required
 * child by id in field order, throws on the first one that is absent, and otherwise builds an
 * instance holding all of them. Callers then reach the views through the public final fields and
 * the root through getRoot.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

public final class SettingsBinding {

    /**
     * Private and returned by getRoot. bind casts the root it was given to this type.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Every public view field is final and non-null, because bind throws before construction if
     * any lookup fails.
     */
    @NonNull
    public final SwitchCompat switchFirst;

    @NonNull
    public final ImageView iconView;

    @NonNull
    public final TextView titleView;

    @NonNull
    public final TextView subtitleView;

    @NonNull
    public final LinearLayout containerLayout;

    @NonNull
    public final Spinner spinner;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final FrameLayout frameOne;

    @NonNull
    public final SwitchCompat switchSecond;

    @NonNull
    public final FrameLayout frameTwo;

    @NonNull
    public final ConstraintLayout layoutTwo;

    @NonNull
    public final SwitchCompat switchThird;

    @NonNull
    public final FrameLayout frameThree;

    @NonNull
    public final SeekBar seekBar;

    @NonNull
    public final TextView textFour;

    @NonNull
    public final Button button;

    @NonNull
    public final TextView textFive;

    @NonNull
    public final SwitchCompat switchFour;

    @NonNull
    public final FrameLayout frameFour;

    @NonNull
    public final ConstraintLayout layoutFive;

    @NonNull
    public final TextView textSix;

    @NonNull
    public final ConstraintLayout layoutSix;

    @NonNull
    public final TextView textSeven;

    @NonNull
    public final TextView textEight;

    @NonNull
    public final FrameLayout frameFive;

    @NonNull
    public final LinearLayout layoutSeven;

    /**
     * Private, so instances come only from bind after every view was found. It copies each
     * argument into its field.
     */
    private SettingsBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull SwitchCompat switchFirst,
            @NonNull ImageView iconView,
            @NonNull TextView titleView,
            @NonNull TextView subtitleView,
            @NonNull LinearLayout containerLayout,
            @NonNull Spinner spinner,
            @NonNull ProgressBar progressBar,
            @NonNull FrameLayout frameOne,
            @NonNull SwitchCompat switchSecond,
            @NonNull FrameLayout frameTwo,
            @NonNull ConstraintLayout layoutTwo,
            @NonNull SwitchCompat switchThird,
            @NonNull FrameLayout frameThree,
            @NonNull SeekBar seekBar,
            @NonNull TextView textFour,
            @NonNull Button button,
            @NonNull TextView textFive,
            @NonNull SwitchCompat switchFour,
            @NonNull FrameLayout frameFour,
            @NonNull ConstraintLayout layoutFive,
            @NonNull TextView textSix,
            @NonNull ConstraintLayout layoutSix,
            @NonNull TextView textSeven,
            @NonNull TextView textEight,
            @NonNull FrameLayout frameFive,
            @NonNull LinearLayout layoutSeven) {
        this.rootView = rootView;
        this.switchFirst = switchFirst;
        this.iconView = iconView;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.containerLayout = containerLayout;
        this.spinner = spinner;
        this.progressBar = progressBar;
        this.frameOne = frameOne;
        this.switchSecond = switchSecond;
        this.frameTwo = frameTwo;
        this.layoutTwo = layoutTwo;
        this.switchThird = switchThird;
        this.frameThree = frameThree;
        this.seekBar = seekBar;
        this.textFour = textFour;
        this.button = button;
        this.textFive = textFive;
        this.switchFour = switchFour;
        this.frameFour = frameFour;
        this.layoutFive = layoutFive;
        this.textSix = textSix;
        this.layoutSix = layoutSix;
        this.textSeven = textSeven;
        this.textEight = textEight;
        this.frameFive = frameFive;
        this.layoutSeven = layoutSeven;
    }

    /**
     * Returns the same root view that was passed to bind.
     */
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a parent and is not
        // attached anywhere.
        return inflateWithParent(inflater, null, false);
    }

    @NonNull
    public static SettingsBinding inflateWithParent(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                    boolean attachToParent) {
        // The parent is passed so the inflater can build layout params for the root. Attaching is
        // always off here, so inflate returns the layout root rather than the parent.
        View root = inflater.inflate(res.LayoutIds.settings, parent, false);
        if (attachToParent) {
            // Attaching is done by hand after inflation. A null parent with attachToParent true
            // throws a NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SettingsBinding bind(@NonNull View rootView) {
        // Each block follows the same pattern: find the view below the root by id, cast it to its
        // field type, and throw if it was not found.
        final int id = res.ViewIds.switch_first;
        // findChildViewById searches the root's children and their descendants, not the root
        // itself. A view of a different class fails the cast with a ClassCastException before the
        // null check is reached.
        final SwitchCompat switchFirst = (SwitchCompat) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (switchFirst == null) {
            // The message names the id through getResourceName, which gives the package:type/entry
            // form, so a missing view is reported by its resource name rather than a bare number.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        final int idIcon = res.ViewIds.settings_icon;
        // This lookup runs only if the switch was found. bind stops at the first failing lookup,
        // so later ids are never checked.
        final ImageView iconView = (ImageView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, idIcon);
        if (iconView == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(idIcon));
        }

        final int idTitle = res.ViewIds.settings_title;
        final TextView titleView = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, idTitle);
        if (titleView == null) {
            // For example, if this title lookup fails, the exception names the title's id even
            // though the switch and icon were already found, and no binding is returned.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(idTitle));
        }

        final int idSubtitle = res.ViewIds.settings_subtitle;
        final TextView subtitleView = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, idSubtitle);
        if (subtitleView == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(idSubtitle));
        }

        final int idContainer = res.ViewIds.container_layout;
        // Cast to LinearLayout, so the layout must declare this id on that class or a subclass of
        // it.
        final LinearLayout containerLayout = (LinearLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, idContainer);
        if (containerLayout == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(idContainer));
        }

        final int idSpinner = res.ViewIds.spinner;
        // Only the spinner reference is kept; bind sets no adapter or selection.
        final Spinner spinner = (Spinner) androidx.viewbinding.ViewBindings.findChildViewById(rootView, idSpinner);
        if (spinner == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(idSpinner));
        }

        final int idProgress = res.ViewIds.progress_bar;
        // The progress bar is only located; its progress and visibility stay as the layout defines
        // them.
        final ProgressBar progressBar = (ProgressBar) androidx.viewbinding.ViewBindings.findChildViewById(rootView, idProgress);
        if (progressBar == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(idProgress));
        }

        final int idFrameOne = res.ViewIds.frame_one;
        // Frame layouts are kept as plain references; bind adds no children to them.
        final FrameLayout frameOne = (FrameLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, idFrameOne);
        if (frameOne == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(idFrameOne));
        }

        final int idSwitchSecond = res.ViewIds.switch_second;
        final SwitchCompat switchSecond = (SwitchCompat) androidx.viewbinding.ViewBindings.findChildViewById(rootView, idSwitchSecond);
        if (switchSecond == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(idSwitchSecond));
        }

        final int idFrameTwo = res.ViewIds.frame_two;
        final FrameLayout frameTwo = (FrameLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, idFrameTwo);
        if (frameTwo == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(idFrameTwo));
        }

        final int idLayoutTwo = res.ViewIds.layout_two;
        // Nested ConstraintLayouts are looked up like any other child; being a ViewGroup does not
        // change the search.
        final ConstraintLayout layoutTwo = (ConstraintLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, idLayoutTwo);
        if (layoutTwo == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(idLayoutTwo));
        }

        final int idSwitchThird = res.ViewIds.switch_third;
        // Ids come from res.ViewIds, so a layout without one of these ids fails here at bind time,
        // not at inflation.
        final SwitchCompat switchThird = (SwitchCompat) androidx.viewbinding.ViewBindings.findChildViewById(rootView, idSwitchThird);
        if (switchThird == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(idSwitchThird));
        }

        final int idFrameThree = res.ViewIds.frame_three;
        final FrameLayout frameThree = (FrameLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, idFrameThree);
        if (frameThree == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(idFrameThree));
        }

        final int idSeekBar = res.ViewIds.seek_bar;
        // The seek bar is only located; no change listener is attached, so callers set one after
        // bind returns.
        final SeekBar seekBar = (SeekBar) androidx.viewbinding.ViewBindings.findChildViewById(rootView, idSeekBar);
        if (seekBar == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(idSeekBar));
        }

        final int idTextFour = res.ViewIds.text_four;
        final TextView textFour = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, idTextFour);
        if (textFour == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(idTextFour));
        }

        final int idButton = res.ViewIds.button;
        // The button gets no click listener here; callers attach behaviour through the public
        // field.
        final Button button = (Button) androidx.viewbinding.ViewBindings.findChildViewById(rootView, idButton);
        if (button == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(idButton));
        }

        final int idTextFive = res.ViewIds.text_five;
        final TextView textFive = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, idTextFive);
        if (textFive == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(idTextFive));
        }

        final int idSwitchFour = res.ViewIds.switch_four;
        // Four SwitchCompat fields are filled in total, and bind sets no checked state or listener
        // on any of them.
        final SwitchCompat switchFour = (SwitchCompat) androidx.viewbinding.ViewBindings.findChildViewById(rootView, idSwitchFour);
        if (switchFour == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(idSwitchFour));
        }

        final int idFrameFour = res.ViewIds.frame_four;
        final FrameLayout frameFour = (FrameLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, idFrameFour);
        if (frameFour == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(idFrameFour));
        }

        final int idLayoutFive = res.ViewIds.layout_five;
        final ConstraintLayout layoutFive = (ConstraintLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, idLayoutFive);
        if (layoutFive == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(idLayoutFive));
        }

        final int idTextSix = res.ViewIds.text_six;
        // Text views are only located; their text stays whatever the layout sets until callers
        // change it.
        final TextView textSix = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, idTextSix);
        if (textSix == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(idTextSix));
        }

        final int idLayoutSix = res.ViewIds.layout_six;
        final ConstraintLayout layoutSix = (ConstraintLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, idLayoutSix);
        if (layoutSix == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(idLayoutSix));
        }

        final int idTextSeven = res.ViewIds.text_seven;
        final TextView textSeven = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, idTextSeven);
        if (textSeven == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(idTextSeven));
        }

        final int idTextEight = res.ViewIds.text_eight;
        // Lookups use the root passed in, so bind also works on a root inflated elsewhere, as long
        // as it holds all these ids.
        final TextView textEight = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, idTextEight);
        if (textEight == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(idTextEight));
        }

        final int idFrameFive = res.ViewIds.frame_five;
        final FrameLayout frameFive = (FrameLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, idFrameFive);
        if (frameFive == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(idFrameFive));
        }

        final int idLayoutSeven = res.ViewIds.layout_seven;
        final LinearLayout layoutSeven = (LinearLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, idLayoutSeven);
        if (layoutSeven == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(idLayoutSeven));
        }

        // Every lookup has succeeded by this point. The root cast throws a ClassCastException if
        // bind was given a root that is not a ConstraintLayout.
        return new SettingsBinding((ConstraintLayout) rootView, switchFirst, iconView, titleView,
                subtitleView, containerLayout, spinner, progressBar, frameOne, switchSecond,
                frameTwo, layoutTwo, switchThird, frameThree, seekBar, textFour, button,
                textFive, switchFour, frameFour, layoutFive, textSix, layoutSix, textSeven,
                textEight, frameFive, layoutSeven);
    }
}

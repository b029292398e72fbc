/*
 * Binds an inflated page-item layout to typed view fields without data binding. inflate builds the
 * layout and hands its root to bind, which looks up each required child by id and fails on the
 * first one that is missing. Only then is the private constructor called, so a returned instance
 * always has every view field set.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.otaliastudios.zoom.ZoomLayout;

import res.LayoutIds;
import res.ViewIds;

import androidx.viewbinding.ViewBindings;

public final class PageItemBinding {
    @NonNull
    public final ImageButton closeButton;
    @NonNull
    public final RelativeLayout footerLayout;
    @NonNull
    public final RelativeLayout headerLayout;
    @NonNull
    public final ConstraintLayout contentLayout;
    @NonNull
    public final ImageView pageImage;
    @NonNull
    public final RelativeLayout pageContainer;
    @NonNull
    public final TextView pageNumberView;
    @NonNull
    public final TextView statusView;
    @NonNull
    public final TextView titleView;
    @NonNull
    public final ZoomLayout zoomLayout;
    /**
     * Returned by getRoot; bind passes the same RelativeLayout object here and to footerLayout.
     */
    @NonNull
    private final RelativeLayout rootView;

    private PageItemBinding(
            @NonNull final RelativeLayout rootView,
            @NonNull final ImageButton closeButton,
            @NonNull final RelativeLayout footerLayout,
            @NonNull final RelativeLayout headerLayout,
            @NonNull final ConstraintLayout contentLayout,
            @NonNull final ImageView pageImage,
            @NonNull final RelativeLayout pageContainer,
            @NonNull final TextView pageNumberView,
            @NonNull final TextView statusView,
            @NonNull final TextView titleView,
            @NonNull final ZoomLayout zoomLayout
    ) {
        this.rootView = rootView;
        this.closeButton = closeButton;
        this.footerLayout = footerLayout;
        this.headerLayout = headerLayout;
        this.contentLayout = contentLayout;
        this.pageImage = pageImage;
        this.pageContainer = pageContainer;
        this.pageNumberView = pageNumberView;
        this.statusView = statusView;
        this.titleView = titleView;
        this.zoomLayout = zoomLayout;
    }

    @NonNull
    @SuppressWarnings("unused")
    public static PageItemBinding bind(@NonNull final View rootView) {
        // i is overwritten before each lookup, so when a lookup returns null it still holds that
        // view's id for the error message.
        int i = ViewIds.pageContainer;
        final RelativeLayout pageContainer = (RelativeLayout) ViewBindings.findChildViewById(rootView, i);
        // Each lookup is nested in the previous check, so the first missing view stops the search.
        // For example, if every view is found except statusView, i equals ViewIds.statusView when
        // control falls through to the throw.
        if (pageContainer != null) {
            i = ViewIds.contentLayout;
            final ConstraintLayout contentLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, i);
            if (contentLayout != null) {
                i = ViewIds.titleView;
                final TextView titleView = (TextView) ViewBindings.findChildViewById(rootView, i);
                if (titleView != null) {
                    i = ViewIds.headerLayout;
                    final RelativeLayout headerLayout = (RelativeLayout) ViewBindings.findChildViewById(rootView, i);
                    if (headerLayout != null) {
                        i = ViewIds.pageImage;
                        final ImageView pageImage = (ImageView) ViewBindings.findChildViewById(rootView, i);
                        if (pageImage != null) {
                            i = ViewIds.pageNumberView;
                            final TextView pageNumberView = (TextView) ViewBindings.findChildViewById(rootView, i);
                            if (pageNumberView != null) {
                                // The root is cast only after six children are found; a root that
                                // is not a RelativeLayout raises ClassCastException here rather
                                // than the missing-view error.
                                final RelativeLayout root = (RelativeLayout) rootView;
                                i = ViewIds.statusView;
                                final TextView statusView = (TextView) ViewBindings.findChildViewById(rootView, i);
                                if (statusView != null) {
                                    i = ViewIds.closeButton;
                                    final ImageButton closeButton = (ImageButton) ViewBindings.findChildViewById(rootView, i);
                                    if (closeButton != null) {
                                        i = ViewIds.zoomLayout;
                                        final ZoomLayout zoomLayout = (ZoomLayout) ViewBindings.findChildViewById(rootView, i);
                                        if (zoomLayout != null) {
                                            // root is passed twice, as the root view and as
                                            // footerLayout, so both fields refer to the same view.
                                            return new PageItemBinding(
                                                    root,
                                                    closeButton,
                                                    root,
                                                    headerLayout,
                                                    contentLayout,
                                                    pageImage,
                                                    pageContainer,
                                                    pageNumberView,
                                                    statusView,
                                                    titleView,
                                                    zoomLayout
                                            );
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null; getResourceName turns the numeric id in i
        // into its resource name for the message.
        throw new NullPointerException(
                "Missing required view with ID: ".concat(rootView.getResources().getResourceName(i))
        );
    }

    @NonNull
    @SuppressWarnings("unused")
    public static PageItemBinding inflate(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent
    ) {
        // Inflates with attachToParent false so that bind sees a detached root and the layout
        // parameters from parent still apply; attaching is then done by hand.
        final View root = inflater.inflate(LayoutIds.pageItem, parent, false);
        if (attachToParent) {
            // A null parent with attachToParent true throws NullPointerException at this call.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }
}

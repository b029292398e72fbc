/*
 * Builds non-cancelable AlertDialogs from custom layouts and returns each one created but not
 * shown, for the caller to show. Every factory inflates its layout, fills the title and message
 * views and wires up the optional buttons. A button is made visible and given its click listener
 * only when its listener is non-null, and a null text keeps the label the layout already has.
 * These buttons are plain views inside the custom view, so clicking them does not close the dialog
 * and the caller's listeners must dismiss it. The image dialog alone uses the builder's own
 * button, which closes through dismissDialog.
 */
package app.helpers;

import res.IntegerIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialogFactory {

    public static AlertDialog createDialogWithTwoButtons(Context context,
                                                         String title,
                                                         String message,
                                                         String positiveButtonText,
                                                         View.OnClickListener positiveButtonListener,
                                                         String negativeButtonText,
                                                         View.OnClickListener negativeButtonListener) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating without a parent leaves the root's layout_ attributes unapplied; the view is
        // attached to the dialog later through setView.
        View dialogView = inflater.inflate(LayoutIds.dialog_two_buttons, null);

        // create() only builds the dialog and shows nothing, so the content can still be attached
        // further down before the caller shows it.
        AlertDialog dialog = new AlertDialog.Builder(context).create();

        LinearLayout ll_content = dialogView.findViewById(ViewIds.ll_content);
        Button buttonPositive = dialogView.findViewById(ViewIds.btn_positive);
        Button buttonNegative = dialogView.findViewById(ViewIds.btn_negative);

        // Visibility is only ever raised here, never lowered, so with a null listener the button
        // keeps whatever visibility the layout gives it. The same pattern repeats for every button
        // in this class.
        if (positiveButtonListener != null) {
            buttonPositive.setVisibility(View.VISIBLE);

            // A null text leaves the label from the layout, so a caller can pass just a listener
            // to get a button with its default label.
            if(positiveButtonText != null){
                buttonPositive.setText(positiveButtonText);
            }
            buttonPositive.setOnClickListener(positiveButtonListener);
        }
        if (negativeButtonListener != null) {
            buttonNegative.setVisibility(View.VISIBLE);

            if(negativeButtonText != null){
                buttonNegative.setText(negativeButtonText);
            }
            buttonNegative.setOnClickListener(negativeButtonListener);
        }
        TextView title_TV = dialogView.findViewById(ViewIds.tv_title);
        title_TV.setText(title);

        TextView msg_TV = dialogView.findViewById(ViewIds.tv_message);
        msg_TV.setText(message);

        // Character limit read from an integer resource; when a label is longer than this, the
        // buttons are stacked instead of sitting side by side.
        int maxLength = context.getResources().getInteger(IntegerIds.max_button_text_length);

        // Both texts must be non-null for the check, so a dialog that supplies only one custom
        // label never stacks. With a limit of 10, for example, "OK" (2) and "Try again later" (15)
        // gives 15 > 10 and switches ll_content to vertical, while "Yes" and "No" keep the
        // layout's orientation.
        if(positiveButtonText != null && negativeButtonText != null){
            if( positiveButtonText.length() > maxLength || negativeButtonText.length() > maxLength){

                ll_content.setOrientation(LinearLayout.VERTICAL);
            }
        }

        dialog.setView(dialogView);
        // The back key and touches outside cannot close the dialog, so a button listener, or a
        // dismiss call from the caller's code, is the only way to close it.
        dialog.setCancelable(false);

        return dialog;
    }

    /**
     * Same button wiring as the two-button dialog, with a third, neutral button and an extra
     * description text; each of the three buttons appears only if its listener is non-null.
     */
    public static AlertDialog createDialogWithThreeButtons(Context context,
                                                           String title,
                                                           String message,
                                                           String description,
                                                           String positiveButtonText,
                                                           View.OnClickListener postiveButtonListener,
                                                           String neutralButtonText,
                                                           View.OnClickListener neutralButtonListener,
                                                           String negativeButtonText,
                                                           View.OnClickListener negativeButtonListener
    ) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(LayoutIds.dialog_three_buttons, null);
        AlertDialog dialog = new AlertDialog.Builder(context).create();

        LinearLayout ll_content = dialogView.findViewById(ViewIds.ll_content);
        Button positiveButton = dialogView.findViewById(ViewIds.btn_option_positive);
        Button neutralButton = dialogView.findViewById(ViewIds.btn_option_neutral);
        Button negativeButton = dialogView.findViewById(ViewIds.btn_option_negative);

        if (postiveButtonListener != null) {
            positiveButton.setVisibility(View.VISIBLE);
            if (positiveButtonText != null) {
                positiveButton.setText(positiveButtonText);
            }
            positiveButton.setOnClickListener(postiveButtonListener);
        }

        if (neutralButtonListener != null) {
            neutralButton.setVisibility(View.VISIBLE);
            if (neutralButtonText != null) {
                neutralButton.setText(neutralButtonText);
            }
            neutralButton.setOnClickListener(neutralButtonListener);
        }
        if (negativeButtonListener != null) {
            negativeButton.setVisibility(View.VISIBLE);
            if (negativeButtonText != null) {
                negativeButton.setText(negativeButtonText);
            }
            negativeButton.setOnClickListener(negativeButtonListener);
        }

        TextView title_TV = dialogView.findViewById(ViewIds.tv_title);
        title_TV.setText(title);

        TextView msg_TV = dialogView.findViewById(ViewIds.tv_message);
        msg_TV.setText(message);

        // Add description text view to the dialog
        TextView descriptionTextView = dialogView.findViewById(ViewIds.tv_description);
        // The description view is filled unconditionally, like the title and message, so it is the
        // one extra view this layout has over the two-button one.
        descriptionTextView.setText(description);

        // Three buttons are always stacked vertically here, whatever their label lengths; this
        // method has no maxLength check.
        ll_content.setOrientation(LinearLayout.VERTICAL);

        dialog.setView(dialogView);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Same flow as createDialogWithTwoButtons, but the details layout carries a primary and a
     * secondary message, filled from msg1 and msg2 in that order.
     */
    public static AlertDialog createDialogWithDetails(Context context
            , String title
            , String msg1
            , String msg2
            , String positiveButtonText
            , View.OnClickListener positiveButtonListener
            , String negativeButtonText
            , View.OnClickListener negativeButtonListener) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(LayoutIds.dialog_details, null);

        AlertDialog dialog = new AlertDialog.Builder(context).create();
        LinearLayout ll_content = dialogView.findViewById(ViewIds.ll_content);
        Button buttonPositive = dialogView.findViewById(ViewIds.btn_positive);
        Button buttonNegative = dialogView.findViewById(ViewIds.btn_negative);

        if (positiveButtonListener != null) {
            buttonPositive.setVisibility(View.VISIBLE);

            if(positiveButtonText != null){
                buttonPositive.setText(positiveButtonText);
            }

            buttonPositive.setOnClickListener(positiveButtonListener);
        }

        if (negativeButtonListener != null) {
            buttonNegative.setVisibility(View.VISIBLE);

            if(negativeButtonText != null){
                buttonNegative.setText(negativeButtonText);
            }

            buttonNegative.setOnClickListener(negativeButtonListener);
        }

        TextView title_TV = dialogView.findViewById(ViewIds.tv_title);
        title_TV.setText(title);

        TextView msg_TV = dialogView.findViewById(ViewIds.tv_message_primary);
        msg_TV.setText(msg1);

        TextView msg_TV2 = dialogView.findViewById(ViewIds.tv_message_secondary);
        msg_TV2.setText(msg2);

        int maxLength = context.getResources().getInteger(IntegerIds.max_button_text_length);

        // Same stacking rule as the two-button dialog: both labels must be non-null and at least
        // one must be longer than the resource limit.
        if(positiveButtonText != null && negativeButtonText != null){
            if( positiveButtonText.length() > maxLength || negativeButtonText.length() > maxLength){

                ll_content.setOrientation(LinearLayout.VERTICAL);
            }
        }
        dialog.setView(dialogView);
        dialog.setCancelable(false);

        return dialog;
    }

    /**
     * Uses image buttons instead of text buttons, so there are no labels and no stacking based on
     * length; each icon is passed as a drawable resource id.
     */
    public static AlertDialog createIconButtonDialog(Context context,
                                                         String title,
                                                         String message,
                                                         int positiveIcon,
                                                     View.OnClickListener positiveButtonListener,
                                                         int negativeIcon,
                                                         View.OnClickListener negativeButtonListener) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(LayoutIds.dialog_icon_buttons, null);
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        LinearLayout ll_content = dialogView.findViewById(ViewIds.ll_content);
        ImageButton buttonPositive = dialogView.findViewById(ViewIds.ibtn_positive);
        ImageButton buttonNegative = dialogView.findViewById(ViewIds.ibtn_negative);

        if (positiveButtonListener != null) {
            buttonPositive.setVisibility(View.VISIBLE);
            // The icon id is applied only together with a non-null listener, so the icon passed
            // for a hidden button has no effect.
            buttonPositive.setImageResource(positiveIcon);

            buttonPositive.setOnClickListener(positiveButtonListener);
        }
        if (negativeButtonListener != null) {
            buttonNegative.setVisibility(View.VISIBLE);
            buttonNegative.setImageResource(negativeIcon);

            buttonNegative.setOnClickListener(negativeButtonListener);
        }

        TextView title_TV = dialogView.findViewById(ViewIds.tv_title);
        title_TV.setText(title);

        TextView msg_TV = dialogView.findViewById(ViewIds.tv_message);
        msg_TV.setText(message);

        dialog.setView(dialogView);
        dialog.setCancelable(false);

        return dialog;
    }

    /**
     * Like the two-button dialog, plus an image view filled from a drawable resource id; when it
     * stacks its buttons, it also changes their layout params.
     */
    public static AlertDialog createIconDialog(Context context,
                                               String title,
                                               String message,
                                               int Icon,
                                               String positiveButtonText,
                                               View.OnClickListener positiveButtonListener,
                                               String negativeButtonText,
                                               View.OnClickListener negativeButtonListener) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(LayoutIds.dialog_icon, null);
        AlertDialog dialog = new AlertDialog.Builder(context).create();

        LinearLayout ll_content = dialogView.findViewById(ViewIds.ll_content);
        Button buttonPositive = dialogView.findViewById(ViewIds.btn_positive);
        Button buttonNegative = dialogView.findViewById(ViewIds.btn_negative);

        if (positiveButtonListener != null) {
            buttonPositive.setVisibility(View.VISIBLE);

            if(positiveButtonText != null){
                buttonPositive.setText(positiveButtonText);
            }
            buttonPositive.setOnClickListener(positiveButtonListener);
        }

        if (negativeButtonListener != null) {
            buttonNegative.setVisibility(View.VISIBLE);

            if(negativeButtonText != null){
                buttonNegative.setText(negativeButtonText);
            }
            buttonNegative.setOnClickListener(negativeButtonListener);
        }

        TextView title_TV = dialogView.findViewById(ViewIds.tv_title);
        title_TV.setText(title);

        TextView msg_TV = dialogView.findViewById(ViewIds.tv_message);
        msg_TV.setText(message);

        ImageView image = dialogView.findViewById(ViewIds.iv_icon);
        // The icon is set unconditionally: unlike createImageDialog there is no -1 sentinel here,
        // and the id is passed on as given.
        image.setImageResource(Icon);

        int maxLength = context.getResources().getInteger(IntegerIds.max_button_text_length);

        if(positiveButtonText != null && negativeButtonText != null){
            if( positiveButtonText.length() > maxLength || negativeButtonText.length() > maxLength){

                // When stacked, both buttons get wrap_content width and height with END gravity,
                // so each wraps its label and sits at the end edge; the same params object is
                // given to both.
                ll_content.setOrientation(LinearLayout.VERTICAL);
                FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                btnParams.gravity = Gravity.END;
                buttonPositive.setLayoutParams(btnParams);
                buttonNegative.setLayoutParams(btnParams);
            }
        }

        dialog.setView(dialogView);
        dialog.setCancelable(false);

        return dialog;
    }

    /**
     * Positive-button callback for createImageDialog; the which argument is ignored and the dialog
     * is simply dismissed.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Unlike the other factories, this one uses the builder's standard positive button, labelled
     * from the dialog_dismiss string, so the dialog can be closed without any listener from the
     * caller.
     */
    public static AlertDialog createImageDialog(Context context
            , String title
            , String msg
            , int Icon) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(LayoutIds.dialog_image, null);

        TextView title_TV = dialogView.findViewById(ViewIds.tv_image_dialog_title);
        title_TV.setText(title);

        TextView msg_TV = dialogView.findViewById(ViewIds.tv_image_dialog_message);
        msg_TV.setText(msg);

        // -1 means no icon
        if (Icon != -1) {
            // For any value other than -1 the drawable is loaded straight from resources; with -1
            // the image view is left as the layout defines it.
            ImageView image = dialogView.findViewById(ViewIds.iv_image_dialog_icon);
            image.setImageDrawable(context.getResources().getDrawable(Icon));
        }

        // Here the view, the non-cancelable flag and the positive button are all set on the
        // builder before create(), and the dialog is returned unshown, like the others.
        return new AlertDialog.Builder(context)
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(context.getString(StringIds.dialog_dismiss), (dialog, which) -> dismissDialog(dialog, which))
                .create();
    }
}

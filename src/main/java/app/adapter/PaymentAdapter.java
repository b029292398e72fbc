/*
 * Lists saved payment cards in swipeable rows whose hidden panel holds an edit button, shown only
 * when the stored payment type is OTHER_PAYMENT, and a delete button for cards that are not
 * pending. A tap on the row only opens the panel; edit and delete ask the row to rebind and then
 * hand the card at the row's position to the listener. The card list comes from setPayments and
 * starts absent, giving zero rows. Icon, title, subtitle and pending state are rebuilt from the
 * card's fields on each bind.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import com.zenvoto.mobile_terminal.R;
import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import app.model.FleetCard;

import java.util.ArrayList;

public class PaymentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<FleetCard> payments;

    private OnPaymentActionListener listener;
    private Context context;
    /**
     * Read once from preferences when the adapter is built, so a later change of payment type only
     * shows up in a new adapter; it decides whether each row holder shows the edit button.
     */
    private boolean otherPayment;

    public PaymentAdapter(Context context, OnPaymentActionListener listener) {
        this.context = context;
        this.listener = listener;
        otherPayment = PrefsUtils.getStringPref(context, "payment_type_value").equals(PaymentConfig.PaymentType.OTHER_PAYMENT.name());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_payment, parent, false);
        return new PaymentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        PaymentViewHolder viewHolder = (PaymentViewHolder) holder;
        FleetCard payment = payments.get(position);
        viewHolder.bindPayment(viewHolder, payment);
    }

    @Override
    public int getItemCount() {
        return payments == null ? 0 : payments.size();
    }

    /**
     * Replaces the list reference and redraws every row.
     */
    public void setPayments(ArrayList<FleetCard> payments) {
        this.payments = payments;
        this.notifyDataSetChanged();
    }

    public interface OnPaymentActionListener {
        void onItemEdit(FleetCard fleetCard);
        void onItemDelete(FleetCard fleetCard);
    }

    private class PaymentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleView;
        TextView subtitleView;
        FrameLayout deleteButton;

        ImageView iconView;
        ImageView secondaryIcon;

        SwipeLayout swipeLayout;

        private PaymentViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            titleView = v.findViewById(R.id.tv_payment_title);
            subtitleView = v.findViewById(R.id.tv_payment_subtitle);
            iconView = v.findViewById(R.id.imv_payment_logo);
            secondaryIcon = v.findViewById(R.id.imv_payment_valid);

            swipeLayout = v.findViewById(R.id.sl_payment_container);
            // PullOut slides the action panel in beside the row as it is dragged from the right
            // edge; setClickToClose lets a tap on the row surface close an open panel.
            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, v.findViewById(R.id.ll_payment_once_swiped));
            swipeLayout.setClickToClose(true);

            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                }

                @Override
                public void onUpdate(SwipeLayout layout, int left, int top) {
                }

                @Override
                public void onOpen(SwipeLayout layout) {
                }

                @Override
                public void onStartClose(SwipeLayout layout) {
                }

                @Override
                public void onClose(SwipeLayout layout) {
                }
            });

            // Decided once per holder at creation, so every row follows the preference value read
            // in the constructor.
            if (otherPayment) {
                v.findViewById(R.id.imv_payment_edit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition() is read again for the lookup on the next line, so both calls must
                        // give the same position.
                        getOuter().notifyItemChanged(getAdapterPosition());
                        listener.onItemEdit(payments.get(getAdapterPosition()));
                    }
                });
            } else {
                v.findViewById(R.id.imv_payment_edit).setVisibility(View.GONE);
            }

            deleteButton = v.findViewById(R.id.fl_payment_delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // notifyItemChanged rebinds this row first; the listener then gets the card at
                    // the same position.
                    getOuter().notifyItemChanged(getAdapterPosition());
                    listener.onItemDelete(payments.get(getAdapterPosition()));
                }
            });
        }

        static void bindPayment(PaymentViewHolder viewHolder, FleetCard payment) {
            viewHolder.applyPaymentContent(payment);
        }

        @SuppressLint("DefaultLocale")
        private void applyPaymentContent(FleetCard payment) {

            // The title prefers the display text and falls back to the masked number.
            titleView.setText(payment.getDisplayText() != null ? payment.getDisplayText() : payment.getMaskedNumber());
            // The subtitle is the month text, a slash and the year number; a null or zero year
            // leaves it blank.
            subtitleView.setText(payment.getExpYear() != null && payment.getExpYear() != 0 ? String.format("%s/%d", payment.getExpMonth(), payment.getExpYear()) : "");

            // Pending cards show the pending icon and lose the delete button; other cards get
            // them back as the layout has them, so a recycled row does not keep them.
            if (payment.isPending() != null && payment.isPending()) {
                secondaryIcon.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.pendingdrawable));
                secondaryIcon.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.GONE);
            } else {
                secondaryIcon.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
            }

            // getPaymentMethod() must not be null, or the switch throws. Only fleet cards clear the
            // tint, and that tint is not restored when the row is reused for another card type.
            switch (payment.getPaymentMethod()) {
                case "FLEETCARD":
                    iconView.setImageDrawable(context.getDrawable(R.drawable.card_container));
                    iconView.setImageTintList(null);
                    break;
                case "VISA":
                    iconView.setImageDrawable(context.getDrawable(R.drawable.visalogo));
                    break;
                case "MASTERCARD":
                    iconView.setImageDrawable(context.getDrawable(R.drawable.mastercardlogo));
                    break;
                default:
                    iconView.setImageDrawable(context.getDrawable(R.drawable.bycash));
                    break;
            }
        }

        @Override
        public void onClick(View view) {
            // A tap opens the panel only when the row is fully closed; an open row is left to the
            // swipe layout, which closes it on tap.
            if ((swipeLayout.getOpenStatus().equals(SwipeLayout.Status.Close))) {
                swipeLayout.open();
            }
        }

        /**
         * Lets the anonymous click listeners reach the enclosing adapter for notifyItemChanged,
         * where plain this would mean the listener itself.
         */
        private PaymentAdapter getOuter() {
            return PaymentAdapter.this;
        }
    }
}

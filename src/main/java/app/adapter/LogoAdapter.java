/*
 * Shows vehicle logos in a RecyclerView, loading each image with Picasso, and passes a tapped logo
 * to the listener. The list is ordered once, at construction, by vehicle type ignoring case, with
 * LogoNameComparator doing the comparing; rows then follow that order.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import com.zenvoto.mobile_terminal.R;
import app.model.Logo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LogoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Logo> logos;
    private final OnLogoClickListener listener;

    public LogoAdapter(OnLogoClickListener listener, ArrayList<Logo> logos) {
        this.listener = listener;
        // Sorting works on the caller's list in place, so the caller sees the new order; the list
        // must not be null here, and each vehicle type must be non-null for the comparison.
        Collections.sort(logos, new LogoNameComparator());
        this.logos = logos;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_logo, parent, false);
        return new LogoViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LogoViewHolder viewHolder = (LogoViewHolder) holder;
        Logo logo = logos.get(position);
        viewHolder.bindLogo(viewHolder, logo);
    }

    @Override
    public int getItemCount() {
        return logos == null ? 0 : logos.size();
    }

    public interface OnLogoClickListener {
        void onLogoClick(Logo logo);
    }

    private class LogoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView logoView;

        private LogoViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            logoView = v.findViewById(R.id.imv_logo);
        }

        static void bindLogo(LogoViewHolder viewHolder, Logo logo) {
            viewHolder.loadLogo(logo);
        }

        private void loadLogo(Logo logo) {
            // fit() waits until the view has its size and scales the image to it; centerInside
            // keeps the whole image visible with its aspect ratio.
            Picasso.get().load(logo.getVehicleLogo()).fit().centerInside().into(logoView);
        }

        @Override
        public void onClick(View view) {
            // The logo is looked up at the row's current adapter position when the tap happens.
            listener.onLogoClick(logos.get(getAdapterPosition()));
        }
    }

    private class LogoNameComparator implements Comparator<Logo> {

        @Override
        public int compare(Logo o1, Logo o2) {
            return o1.getVehicleType().compareToIgnoreCase(o2.getVehicleType());
        }
    }
}

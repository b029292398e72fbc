/*
 * Data binding for a single receipt-history page that shows the start date of one receipt in the
 * title. Setting position or the view model, or a change in the view model's receipt LiveData,
 * sets a bit in dirtyFlags and requests a rebind. executeBindings then takes and clears those
 * bits, registers the current LiveData so later changes call onFieldChange, and writes the date of
 * the item at position into titleView.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import java.util.List;

import app.model.ReceiptDto;
import app.receipts.ReceiptListViewModel;

import androidx.databinding.adapters.TextViewBindingAdapter;

import res.ViewIds;

public class ReceiptHistoryLayoutBinding extends PageBinding {
    // view ids mapped to their index in the bindings array
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Slots 2 to 4 are found by id; slots 0 and 1 of the five-slot array are left for
        // mapBindings to fill from binding tags and become contentLayout and titleView.
        sViewsWithIds.put(ViewIds.container, 2);
        sViewsWithIds.put(ViewIds.backgroundImage, 3);
        sViewsWithIds.put(ViewIds.itemImage, 4);
    }

    /**
     * Bits: 1 is a receipts LiveData change, 2 is position, 4 is viewModel and 8 is invalidateAll.
     * Starting at -1 sets every bit, so the first pass binds everything.
     */
    private long dirtyFlags = -1L;

    public ReceiptHistoryLayoutBinding(@Nullable final DataBindingComponent bindingComponent, @NonNull final View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
    }

    private ReceiptHistoryLayoutBinding(
            final DataBindingComponent bindingComponent,
            final View root,
            final Object[] bindings
    ) {
        super(
                bindingComponent,
                root,
                1,
                (FrameLayout) bindings[2],
                (ImageView) bindings[3],
                (ConstraintLayout) bindings[0],
                (TextView) bindings[1],
                (ImageView) bindings[4]
        );

        // Tags are cleared after mapBindings has used them to locate these two views.
        contentLayout.setTag(null);
        titleView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, final int fieldId) {
        // Local field 0 is the LiveData registered in executeBindings; returning true marks the
        // binding for a rebind.
        return localFieldId == 0 && onChangePagesLiveData((LiveData) object, fieldId);
    }

    private boolean onChangePagesLiveData(final LiveData<List<ReceiptDto>> pages, final int fieldId) {
        // Only fieldId 0, a change to the LiveData as a whole, marks the receipts dirty.
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            dirtyFlags |= 1L;
        }
        return true;
    }

    @Override
    public boolean setVariable(final int variableId, @Nullable final Object variable) {
        // Ids 3 and 10 are the same ones notified by setPosition and setViewModel; any other id
        // returns false. A null position throws on unboxing.
        if (3 == variableId) {
            setPosition((Integer) variable);
        } else if (10 == variableId) {
            setViewModel((ReceiptListViewModel) variable);
        } else {
            return false;
        }
        return true;
    }

    public void setPosition(final int position) {
        this.position = position;
        synchronized (this) {
            dirtyFlags |= 2L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    public void setViewModel(final ReceiptListViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            dirtyFlags |= 4L;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Assigns instead of ORing, which is enough because every bit lies inside the 0xf mask
            // in executeBindings.
            dirtyFlags = 8L;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0L;

        final int position;
        String itemDate = null;

        // Flags are copied and cleared under the lock, so a change arriving during binding sets
        // fresh bits for the next pass instead of being lost.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }

        position = this.position;

        final ReceiptListViewModel viewModel = this.viewModel;

        // Any of the four bits reloads the text. For example, after setPosition(2) the flags equal
        // 2, 2 & 0xf is nonzero and the title shows the start date of receipt 2.
        if ((dirtyFlags & 0xfL) != 0L) {
            LiveData<List<ReceiptDto>> pagesLiveData = null;

            if (viewModel != null) {
                pagesLiveData = viewModel.getReceipts();
            }

            // With a null view model this registers null, which drops any earlier LiveData
            // observation.
            updateLiveDataRegistration(0, pagesLiveData);

            List<ReceiptDto> pagesValue = null;

            if (pagesLiveData != null) {
                pagesValue = pagesLiveData.getValue();
            }

            ReceiptDto itemValue = null;

            if (pagesValue != null) {
                // getFromList returns null when the index lies outside the list, so an
                // out-of-range position gives a null date.
                itemValue = ViewDataBinding.getFromList(pagesValue, position);
            }

            if (itemValue != null) {
                itemDate = itemValue.getStartDateTime();
            }
        }

        if ((dirtyFlags & 0xfL) != 0L) {
            // A missing view model, list or item leaves itemDate null, and the title text is set
            // to null.
            TextViewBindingAdapter.setText(titleView, itemDate);
        }
    }

}

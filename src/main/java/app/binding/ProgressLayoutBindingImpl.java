/*
 * Binds one entry of a ListViewModel's news LiveData, chosen by position, to the title and
 * subtitle texts, and forwards clicks on the row to the view model with that position. setPosition
 * and setViewModel each set a dirty bit and request a rebind. executeBindings then re-registers
 * the binding on the current LiveData, looks up the entry and writes both texts. When the observed
 * LiveData changes, onFieldChange sets bit 1 so that the next pass picks up the new list.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import java.util.List;

import res.ViewIds;
import androidx.databinding.adapters.TextViewBindingAdapter;
import app.callback.OnClickDispatcher;
import app.helpers.ViewUtils;
import app.model.NewsDto;
import app.viewmodel.ListViewModel;

public class ProgressLayoutBindingImpl extends ProgressLayoutBinding implements OnClickDispatcher.Listener {
    private final View.OnClickListener mCallback1;
    /**
     * Bit 1 means the news value changed, bit 2 position, bit 4 view model, and bit 8 a full
     * rebind.
     */
    private long mDirtyFlags;

    private static final SparseIntArray VIEW_IDS;

    static {
        VIEW_IDS = new SparseIntArray();
        VIEW_IDS.put(ViewIds.item_container, 3);
        VIEW_IDS.put(ViewIds.item_icon, 4);
        VIEW_IDS.put(ViewIds.arrow_view, 5);
    }

    public ProgressLayoutBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, null, VIEW_IDS));
    }

    private ProgressLayoutBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One local field: slot 0 of the observed fields holds the news LiveData.
        super(bindingComponent, root, 1, (TextView) bindings[2], (FrameLayout) bindings[3], (TextView) bindings[1], (ImageView) bindings[4], (ImageView) bindings[5], (ConstraintLayout) bindings[0]);
        this.mDirtyFlags = -1L;
        this.titleText.setTag(null);
        this.subtitleText.setTag(null);
        this.rootLayout.setTag(null);
        setRootTag(root);
        this.mCallback1 = new OnClickDispatcher(this, 1);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        if (3 == variableId) {
            // A null value fails to unbox and throws NullPointerException.
            setPosition(((Integer) value).intValue());
            return true;
        } else if (10 != variableId) {
            return false;
        } else {
            setViewModel((ListViewModel) value);
            return true;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 8L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only field 0, the news LiveData, is observed; other ids return false.
        if (localFieldId != 0) {
            return false;
        }
        return onListChanged((LiveData) object, fieldId);
    }

    private boolean onListChanged(LiveData<List<NewsDto>> liveData, int fieldId) {
        // Field id 0 signals a change to the whole object; returning true asks the base class to
        // schedule a rebind.
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        return true;
    }

    public void setPosition(int position) {
        this.position = position;
        synchronized (this) {
            this.mDirtyFlags |= 2;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    public void setViewModel(ListViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            this.mDirtyFlags |= 4;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        String startDate;
        String headerText;
        int position;
        long flags;
        synchronized (this) {
            flags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        position = this.position;
        ListViewModel _viewModel = this.viewModel;
        startDate = null;
        // Mask 15 matches any bit, so every pass that has a change recomputes both texts.
        long changedFlags = flags & 15;
        if (changedFlags != 0) {
            LiveData<List<NewsDto>> news = _viewModel != null ? _viewModel.getNews() : null;
            // Switches the observed LiveData to the view model's current one, or stops observing
            // when it is null, so a new view model's list drives later updates.
            updateLiveDataRegistration(0, news);
            List<NewsDto> value = news != null ? news.getValue() : null;
            // getFromList returns null for a null list or an out-of-range index, so position 5 in
            // a three-item list sets both texts to null.
            NewsDto item = value != null ? (NewsDto) ViewDataBinding.getFromList(value, position) : null;
            if (item != null) {
                startDate = item.getStartDate();
                headerText = item.getHeaderText();
            } else {
                headerText = null;
            }
        } else {
            headerText = null;
        }
        if (changedFlags != 0) {
            ViewUtils.setText(this.titleText, startDate);
            TextViewBindingAdapter.setText(this.subtitleText, headerText);
        }
        // The click listener is attached only on the full rebind from invalidateAll.
        if ((flags & 8) != 0) {
            this.rootLayout.setOnClickListener(this.mCallback1);
        }
    }

    @Override
    public final void onClick(int sourceId, View view) {
        // Position and view model are read at click time; with no view model the click is dropped.
        int position = this.position;
        ListViewModel viewModel = this.viewModel;
        if (viewModel != null) {
            viewModel.onItemClick(position);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0;
        }
    }
}

/*
 * Maps layout resource ids and root-view tags to the generated binding classes for the thirteen
 * layouts listed below, so the data binding runtime can build the right binding for an inflated
 * view. A layout id is first turned into a local index from 1 to 13 through layoutIds. That index
 * picks a switch case, which checks the root view's tag against the expected "layout/<name>_0"
 * string before constructing the binding. tagLayoutIds maps the other way for getLayoutId, and
 * brNames turns binding variable ids back into names. collectDependencies adds the library's base
 * adapters mapper as the single dependency.
 */
package com.zenvoto.mobile_terminal;

import res.LayoutIds;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.binding.CardItemBindingImpl;
import app.binding.ToolbarBindingImpl;
import app.binding.ListBindingImpl;
import app.binding.ListLayoutBindingImpl;
import app.binding.ItemsLayoutBindingImpl;
import app.binding.ToolbarLayoutBindingImpl;
import app.binding.ProgressLayoutBindingImpl;
import app.binding.AppBarBindingImpl;
import app.binding.ReceiptHistoryLayoutBinding;
import app.binding.InfoBindingImpl;
import app.binding.WebBindingImpl;
import app.binding.DetailLayoutBindingImpl;
import app.binding.ItemCardBindingImpl;

/**
 * All three tables are private, filled once by static initializers and only read by the methods
 * below.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Holds 13 entries, one per layout below. A layout id missing from the table reads as 0, which
   * both getDataBinder methods treat as "not handled here".
   */
  private static final SparseIntArray layoutIds = new SparseIntArray(13);

  static {
    // The values 1 to 13 are local indices used only as switch cases in getDataBinder. They must
    // stay in step with those case labels, and 0 must stay unused because it means absent.
    layoutIds.put(LayoutIds.activity_news, 1);
    layoutIds.put(LayoutIds.fragment_about, 2);
    layoutIds.put(LayoutIds.fragment_news, 3);
    layoutIds.put(LayoutIds.fragment_news_detailed, 4);
    layoutIds.put(LayoutIds.fragment_receipt_history, 5);
    layoutIds.put(LayoutIds.fragment_refuelling, 6);
    layoutIds.put(LayoutIds.fragment_select_product, 7);
    layoutIds.put(LayoutIds.h2_product_item, 8);
    layoutIds.put(LayoutIds.klima_activity_news, 9);
    layoutIds.put(LayoutIds.news_layout, 10);
    layoutIds.put(LayoutIds.post_activity_news, 11);
    layoutIds.put(LayoutIds.receipt_history_layout, 12);
    layoutIds.put(LayoutIds.wash_product_item, 13);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The list holds one entry, the base adapters mapper from the data binding library, which the
    // runtime also consults alongside this one.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // Example: LayoutIds.fragment_refuelling yields 6, which leads to case 6 and a
    // DetailLayoutBindingImpl. An unknown id yields 0 and falls through to return null.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is read before the switch, so a known layout whose root view has no tag fails with
      // a RuntimeException rather than returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case accepts only the exact _0 tag for its layout and otherwise throws
      // IllegalArgumentException naming the layout and the tag received. The binding class does
      // not follow the layout name; for example, activity_news gets ToolbarBindingImpl.
      switch(localizedLayoutId) {
        case  1: {
          if ("layout/activity_news_0".equals(tag)) {
            return new ToolbarBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_news is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/fragment_about_0".equals(tag)) {
            return new InfoBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_about is invalid. Received: " + tag);
        }
        case  3: {
          if ("layout/fragment_news_0".equals(tag)) {
            return new ListBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_news is invalid. Received: " + tag);
        }
        case  4: {
          if ("layout/fragment_news_detailed_0".equals(tag)) {
            return new WebBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_news_detailed is invalid. Received: " + tag);
        }
        case  5: {
          if ("layout/fragment_receipt_history_0".equals(tag)) {
            return new ListLayoutBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_receipt_history is invalid. Received: " + tag);
        }
        case  6: {
          if ("layout/fragment_refuelling_0".equals(tag)) {
            return new DetailLayoutBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_refuelling is invalid. Received: " + tag);
        }
        case  7: {
          if ("layout/fragment_select_product_0".equals(tag)) {
            return new ItemsLayoutBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_select_product is invalid. Received: " + tag);
        }
        case  8: {
          if ("layout/h2_product_item_0".equals(tag)) {
            return new ItemCardBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for h2_product_item is invalid. Received: " + tag);
        }
        case  9: {
          if ("layout/klima_activity_news_0".equals(tag)) {
            return new ToolbarLayoutBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for klima_activity_news is invalid. Received: " + tag);
        }
        case  10: {
          if ("layout/news_layout_0".equals(tag)) {
            return new ProgressLayoutBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for news_layout is invalid. Received: " + tag);
        }
        case  11: {
          if ("layout/post_activity_news_0".equals(tag)) {
            return new AppBarBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for post_activity_news is invalid. Received: " + tag);
        }
        case  12: {
          if ("layout/receipt_history_layout_0".equals(tag)) {
            return new ReceiptHistoryLayoutBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for receipt_history_layout is invalid. Received: " + tag);
        }
        case  13: {
          if ("layout/wash_product_item_0".equals(tag)) {
            return new CardItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for wash_product_item is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for ids that are not in layoutIds, since every case either returns or throws.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup; otherwise only the first view's tag is
    // checked.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * The root tag of each layout above, for getLayoutId.
   */
  private static final HashMap<String, Integer> tagLayoutIds = new HashMap<String, Integer>(13);

  static {
    // Keys are the same tag strings that getDataBinder compares against. Changing one here without
    // its matching case breaks the round trip from tag to layout id to binding.
    tagLayoutIds.put("layout/activity_news_0", LayoutIds.activity_news);
    tagLayoutIds.put("layout/fragment_about_0", LayoutIds.fragment_about);
    tagLayoutIds.put("layout/fragment_news_0", LayoutIds.fragment_news);
    tagLayoutIds.put("layout/fragment_news_detailed_0", LayoutIds.fragment_news_detailed);
    tagLayoutIds.put("layout/fragment_receipt_history_0", LayoutIds.fragment_receipt_history);
    tagLayoutIds.put("layout/fragment_refuelling_0", LayoutIds.fragment_refuelling);
    tagLayoutIds.put("layout/fragment_select_product_0", LayoutIds.fragment_select_product);
    tagLayoutIds.put("layout/h2_product_item_0", LayoutIds.h2_product_item);
    tagLayoutIds.put("layout/klima_activity_news_0", LayoutIds.klima_activity_news);
    tagLayoutIds.put("layout/news_layout_0", LayoutIds.news_layout);
    tagLayoutIds.put("layout/post_activity_news_0", LayoutIds.post_activity_news);
    tagLayoutIds.put("layout/receipt_history_layout_0", LayoutIds.receipt_history_layout);
    tagLayoutIds.put("layout/wash_product_item_0", LayoutIds.wash_product_item);
  }

  /**
   * The names of the variable ids in app.BR.
   */
  private static final SparseArray<String> brNames = new SparseArray<String>(11);

  static {
    // Id 0, _all, is the data binding library's id for "all properties at once".
    brNames.put(0, "_all");
    brNames.put(1, "listener");
    brNames.put(2, "loading");
    brNames.put(3, "position");
    brNames.put(4, "item");
    brNames.put(5, "count");
    brNames.put(6, "empty");
    brNames.put(8, "description");
    brNames.put(9, "name");
    brNames.put(10, "viewModel");
  }

  @Override
  public int getLayoutId(String tag) {
    // A null or unknown tag gives 0, the same "no layout" value that layoutIds uses; for example,
    // "layout/news_layout_0" gives LayoutIds.news_layout.
    Integer layoutId = tag == null ? null : tagLayoutIds.get(tag);
    return layoutId == null ? 0 : layoutId;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // An id with no entry returns null, as SparseArray.get does for missing keys.
    return brNames.get(localId);
  }
}

/*
 * Connects three detail layouts to their generated data binding classes. layoutIds turns a layout
 * resource id into a local index from 1 to 3. getDataBinder checks that the root view's tag
 * matches "layout/<name>_0" before constructing the binding, and getLayoutId maps such a tag back
 * to the resource id. collectDependencies adds the base adapters mapper so that its bindings are
 * found too.
 */
package com.ixreto;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;

import com.ixreto.databinding.BounceDetailBindingImpl;
import com.ixreto.databinding.BouncedRejectedBindingImpl;
import com.ixreto.databinding.MessageDetailBindingImpl;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * Local indices start at 1 because SparseIntArray.get returns 0 for a missing key, and both
   * getDataBinder overloads treat 0 as a layout this mapper does not handle.
   */
  private static final SparseIntArray layoutIds = new SparseIntArray(3);

  static {
    layoutIds.put(R.layout.fragment_admin_onhold_detail, 1);
    layoutIds.put(R.layout.fragment_bounced_detail, 2);
    layoutIds.put(R.layout.fragment_rejected_detail, 3);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // A layout id outside the three gives 0 here, so the method returns null instead of throwing.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case builds only the binding class listed for it, and a tag from any other layout
      // throws instead of binding.
      switch(localizedLayoutId) {
        case  1: {
          if ("layout/fragment_admin_onhold_detail_0".equals(tag)) {
            return new MessageDetailBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_admin_onhold_detail is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/fragment_bounced_detail_0".equals(tag)) {
            return new BouncedRejectedBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_bounced_detail is invalid. Received: " + tag);
        }
        case  3: {
          if ("layout/fragment_rejected_detail_0".equals(tag)) {
            return new BounceDetailBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_rejected_detail is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    // Only the tag of views[0] is checked, and every path that does not throw returns null.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // The tag a layout's root carries, "layout/<name>_0", back to the layout's id; 0 when unknown.
    if ("layout/fragment_admin_onhold_detail_0".equals(tag)) {
      return R.layout.fragment_admin_onhold_detail;
    }
    if ("layout/fragment_bounced_detail_0".equals(tag)) {
      return R.layout.fragment_bounced_detail;
    }
    if ("layout/fragment_rejected_detail_0".equals(tag)) {
      return R.layout.fragment_rejected_detail;
    }
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Variable ids as the bindings notify them (BounceDetailBinding's response also uses 2).
    return localId == 1 ? "messageDetail" : localId == 2 ? "messageBounced" : null;
  }
}

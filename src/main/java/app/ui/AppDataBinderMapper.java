/*
 * Maps data-binding layout ids and BR ids for this module but creates no bindings itself. Both
 * getDataBinder overloads only run a tag check and then return null, so real bindings come from
 * the DataBinderMapperImpl that collectDependencies adds. The lookup tables are static and shared
 * by every instance. tagRequiredIds and layoutIds start empty, and brNames holds only id 0.
 */
package app.ui;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.library.baseAdapters.DataBinderMapperImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppDataBinderMapper extends DataBinderMapper {
    /**
     * Maps a layout id to a positive flag when its root view must carry a tag. SparseIntArray.get
     * returns 0 for an absent key, so an empty table requires no tag.
     */
    public static final SparseIntArray tagRequiredIds = new SparseIntArray(0);

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<>(1);
        result.add(new DataBinderMapperImpl());
        return result;
    }

    @Override
    public String convertBrIdToString(int id) {
        // Returns null for any id other than 0, because brNames holds just that one entry.
        return AppDataBinderMapper.BrNames.brNames.get(id);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (AppDataBinderMapper.tagRequiredIds.get(layoutId) > 0) {
            if (view.getTag() == null) {
                throw new RuntimeException("view must have a tag");
            }
        }

        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Only the first view of a multi-root layout is checked. A null or empty array skips the
        // check.
        if (views != null && views.length != 0 && AppDataBinderMapper.tagRequiredIds.get(layoutId) > 0) {
            if (views[0].getTag() == null) {
                throw new RuntimeException("view must have a tag");
            }
        }

        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        } else {
            Integer tmpVal = AppDataBinderMapper.LayoutIds.layoutIds.get(tag);
            // Any tag that is not in layoutIds maps to 0.
            return tmpVal == null ? 0 : tmpVal;
        }
    }

    public static class LayoutIds {
        public static final HashMap<String, Integer> layoutIds = new HashMap<>(0);
    }

    public static class BrNames {
        public static final SparseArray<String> brNames = new SparseArray<>(1);

        static {
            brNames.put(0, "_all");
        }
    }

}

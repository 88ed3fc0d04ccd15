/*
 * Contract for a navigation handler, implemented by FragmentNavigator and FragmentRouter. In
 * FragmentRouter, a selection reported through onSelectItem leads to onReplace swapping the
 * current fragment for a new one.
 */
package ui.callbacks;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.model.ViewDefinition;

public interface FragmentListener {

    boolean canHandle(Fragment fragment);

    void onAttach(FragmentActivity activity, Fragment fragment, FragmentManager fragmentManager);

    void onSelectItem(ViewDefinition def, Object item, Fragment parent, boolean value);

    void onReplace(Fragment currentFragment, Fragment newFragment, boolean addToBackStack);

}

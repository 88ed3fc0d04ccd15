/*
 * Value holder for one fragment transaction: the container view id, whether to add, replace or
 * set, and the fragment to use.
 */
package app.ui;

import androidx.fragment.app.Fragment;

public class FragmentOp {
    public int containerId;
    public Operation operation;
    public Fragment fragment;
    public FragmentOp(int containerId, Operation operation, Fragment fragment) {
        this.containerId = containerId;
        this.operation = operation;
        this.fragment = fragment;
    }

    public enum Operation{
        ADD,
        REPLACE,
        SET
    }
}

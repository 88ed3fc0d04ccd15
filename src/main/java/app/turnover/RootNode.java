/*
 * Node for the bound category itself within a node's own children, always reported as a leaf.
 */
package app.turnover;

public class RootNode extends TurnoverNode {
    public RootNode(Category category) {
        this.category = category;
    }

    @Override
    public boolean isLeaf() { return true; }
}

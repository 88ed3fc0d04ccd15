/*
 * Menu node for one child category, bound at construction.
 */
package app.turnover;

public class ChildNode extends TurnoverNode {
    public ChildNode(Category category) {
        this.category = category;
    }
}

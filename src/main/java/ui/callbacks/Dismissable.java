/*
 * Callback for anything that can be dismissed on request.
 */
package ui.callbacks;

public interface Dismissable {
    void dismiss();
}

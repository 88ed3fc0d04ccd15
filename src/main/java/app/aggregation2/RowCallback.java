/*
 * Single-method callback a row can fire, taking and returning nothing.
 */
package app.aggregation2;

public interface RowCallback
{
    void onTriggered();
}

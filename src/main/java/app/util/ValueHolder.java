/*
 * Mutable holder for a single value of type T, which can be reassigned through value.
 */
package app.util;

public class ValueHolder<T> {
    public T value;
    public ValueHolder(T value){
        this.value = value;
    }
}

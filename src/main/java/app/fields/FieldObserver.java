package app.fields;

/**
 * Declares no methods. The fields shown cast it to RowFieldObserver.
 */
public interface FieldObserver {}

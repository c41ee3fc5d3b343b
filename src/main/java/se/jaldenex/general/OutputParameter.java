package se.jaldenex.general;

/**
 * Holds a value that a method hands back to its caller beside its return value. The value starts
 * as null.
 */
public final class OutputParameter<T> {

    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}

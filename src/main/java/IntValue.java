/**
 * Integer value wrapper class for storing integer values in collections.
 * This class provides a simple way to wrap integer values for use in Vectors
 * and other collection types that require object references.
 */
class IntValue {
    /** The integer value wrapped by this object */
    int value;

    /**
     * Creates a new IntValue with the specified integer value.
     *
     * @param value The integer value to wrap
     */
    IntValue(int value) {
        // Wraps an int so it can sit in a Vector, which holds only objects. The field can be
        // changed in place.
        this.value = value;
    }
}

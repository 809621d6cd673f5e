/*
 * Serializable wrapper around one value. Equality and hash depend only on that value, with a fixed
 * constant added to the hash. The wrapped value must be non-null, because equals and hashCode call
 * methods on it.
 */
package app.model;

import java.io.Serializable;

public final class ValueHolder implements Serializable {
    public final Object value;

    public ValueHolder(final Object value) {
        this.value = value;
    }

    @Override
    public final boolean equals(final Object object) {
        if (this != object) {
            if (object instanceof ValueHolder) {
                final ValueHolder other = (ValueHolder) object;
                if (this.value.equals(other.value)) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        return this.value.hashCode() * 31 + 1309549083;
    }

    @Override
    public final String toString() {
        return "(" + this.value + ", " + "https://app.viajes.example" + ")";
    }
}

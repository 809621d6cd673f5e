/*
 * Serializable wrapper around one value. Equality and hash depend only on that value, with a fixed
 * constant added to the hash. The wrapped value must be non-null, because equals and hashCode call
 * methods on it.
 */
package b;

import java.io.Serializable;

public final class a_2 implements Serializable {
    public final Object a;

    public a_2(final Object a) {
        this.a = a;
    }

    @Override
    public final boolean equals(final Object object) {
        if (this != object) {
            if (object instanceof a_2) {
                final a_2 other = (a_2) object;
                if (this.a.equals(other.a)) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        return this.a.hashCode() * 31 + 1309549083;
    }

    @Override
    public final String toString() {
        return "(" + this.a + ", " + "https://app.example" + ")";
    }
}

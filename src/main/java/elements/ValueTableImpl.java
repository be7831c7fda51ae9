/*
 * Reads entries of the inherited data array by index, directly or against an expected value.
 */
package elements;

public final class ValueTableImpl extends ResourceData {
    public final int getValue(int index) {
        return data[index];
    }

    public final boolean matchesValue(int index, int expected) {
        if (data[index] == expected)
            return true;
        return false;
    }

}

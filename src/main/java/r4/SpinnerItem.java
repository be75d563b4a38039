/*
 * Pairs a display label with a stored value; toString yields only the label.
 */
package r4;

public class SpinnerItem {

    public final String label;
    public final String value;

    public SpinnerItem(String label, String value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public String toString() {
        return label;
    }
}

package app.tunnel;

import java.util.Comparator;

// Orders strings from longest to shortest.
public final class LengthComparator implements Comparator<String> {
    @Override
    public final int compare(String first, String second) {
        // Arguments are swapped so longer strings sort first, and equal lengths compare as 0.
        return Integer.compare(second.length(), first.length());
    }
}

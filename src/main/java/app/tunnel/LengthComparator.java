package app.tunnel;

import java.util.Comparator;

// Orders strings from longest to shortest.
public final class LengthComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        // Arguments are swapped so longer strings sort first, and equal lengths compare as 0.
        String first = (String) o1;
        return Integer.compare(((String) o2).length(), first.length());
    }
}

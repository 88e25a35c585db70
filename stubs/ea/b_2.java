// Stand-in for ea.b_2, the colour scheme type of a progress view library: the colour for a
// progress value (a), two darker shades of it (b, c) and d, which defaults to a.
package ea;

public interface b_2 {
    int a(float v);

    int b(float v);

    int c(float v);

    default int d(float v) {
        return a(v);
    }
}

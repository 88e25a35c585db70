// Stand-in for ea.b_2, the colour scheme type of a progress view library: the colour for a
// progress value (a), two darker shades of it (b, c) and d, whose default is ea.a_2.a.
package ea;

public interface b_2 {
    int a(float v);

    int b(float v);

    int c(float v);

    int d(float v);
}

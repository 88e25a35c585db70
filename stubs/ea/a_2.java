// Stand-in for ea.a_2, the default of ea.b_2.d: the scheme's own colour for the value.
package ea;

public final class a_2 {
    private a_2() {
    }

    public static int a(b_2 scheme, float v) {
        return scheme.a(v);
    }
}

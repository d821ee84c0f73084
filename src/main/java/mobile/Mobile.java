package mobile;

import go.Seq;

// Mobile holds the package-level functions of the native engine bound for Android.
public abstract class Mobile {
    static { Seq.touch(); }

    private Mobile() {}

    /**
     * Referenced by the bound classes so that this package's native side is set up first.
     */
    public static void touch() {}

    public static native Engine newEngine(String listen, Protector protector);
}

/*
 * Java handle for an engine object held in native code. The constructor creates that object
 * through __NewEngine and registers the returned reference number with Seq. Every other operation,
 * from login to logout, is a native method.
 */
package mobile;

import go.Seq;

import java.util.Arrays;

// Engine is the native engine bound for Android.
public final class Engine implements Seq.Proxy {
    static { Mobile.touch(); }

    /**
     * Reference number that identifies the native object; incRefnum raises its count through Seq
     * before handing it out.
     */
    private final int refnum;

    static private native int __NewEngine(String listen, Protector protector);
    /**
     * listen and protector go straight to the native constructor.
     */
    public Engine(String listen, Protector protector) {
        this.refnum = __NewEngine(listen, protector);
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Wraps an existing native reference instead of creating a new engine.
     */
    public Engine(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Engine)) {
            return false;
        }
        Engine that = (Engine)o;
        return true;
    }
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {
        });
    }
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Engine").append("{");
        return b.append("}").toString();
    }


    public native void login(String account, String password);
    public native void refreshAccount();
    public native String proxies();
    public native void checkExit(long nodeId);
    public native void start(long fd, long nodeId);
    public native void stop();
    public native String stats();
    public native String createOrder(long priceMicro);
    public native String payment(boolean recreate);
    public native String purchasePlan(long planId, long priceMicro, String clientRequestId);
    public native void logout();
}

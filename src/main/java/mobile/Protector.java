package mobile;

// Protector is implemented in Java and called by the native engine for each socket it opens.
public interface Protector {
    public boolean protect(long fd);
}

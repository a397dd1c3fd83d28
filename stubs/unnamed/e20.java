// Stand-in for the method-channel reply that the Flutter engine hands in; the host implements it.
package unnamed;

public interface e20 {
    void d(Object result);

    void a(String code, String message, Object details);
}

// Stand-in for a shrunk library pair.
package unnamed;

public final class i40 {
    public final Object first;
    public final Object second;

    public i40(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}

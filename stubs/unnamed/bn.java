// Stand-in for the shrunk result of FileProvider.c: the authority and its root folders by name.
package unnamed;

import java.util.HashMap;

public final class bn {
    public final String a;
    public final HashMap b = new HashMap();

    public bn(String a) {
        this.a = a;
    }
}

// Stand-in for the IAIK-JCE toolkit: the "IAIK" JCA provider, whose services are BouncyCastle's.
package iaik.security.provider;

import java.security.Provider;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class IAIK extends Provider {
    private static final long serialVersionUID = 1L;
    private static IAIK instance;

    private IAIK() {
        super("IAIK", "1.0", "Stand-in provider handing on to BouncyCastle");
        // copy BouncyCastle's service entries (class names, aliases, attributes), not its identity
        for (Map.Entry<Object, Object> e : new BouncyCastleProvider().entrySet()) {
            String key = String.valueOf(e.getKey());
            if (!key.startsWith("Provider."))
                put(key, e.getValue());
        }
    }

    public static synchronized IAIK getInstance() {
        if (instance == null)
            instance = new IAIK();
        return instance;
    }
}

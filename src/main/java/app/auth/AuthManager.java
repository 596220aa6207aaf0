package app.auth;

import java.util.Collection;
import java.util.Collections;

/**
 * The app's in-app purchase products on Google Play.
 */
public class AuthManager {
    /**
     * IDs of the in-app products that unlock the licence. The store's product list is kept outside
     * the code, so it is empty until the app sets it.
     */
    public static Collection<String> productIds = Collections.emptyList();
}

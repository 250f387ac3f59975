// Stand-in for the listener types of the Nest API client wrapper, which the app imports only under
// the obfuscated name com.e.a.e_2 (its real name is not known; not served by any registry).
package com.e.a;

public interface e_2 {

    /**
     * Hears every change of the Nest data tree, as JSON.
     */
    interface b_2 {
        void onUpdate(String json);
    }
}

/*
 * Makes an Apache HTTP Cookie storable with Java serialization by writing its fields by hand
 * rather than the object itself. writeObject emits name, value, comment, domain, expiry date,
 * path, version and secure flag in that order. readObject reads them back in the same order into a
 * new BasicClientCookie. getCookie returns that rebuilt cookie when one exists, and otherwise the
 * wrapped one.
 */
package com.galnono.common.common.serializable;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * A wrapper for {@link Cookie} that is capable of Java serialization.
 * Use
 * <pre>
 * BasicClientCookie c = new BasicClientCookie("cookieName","cookieValue");
 * SerializableCookie sc = new SerializableCookie(c);
 * OutputStream os = ...
 * ObjectOutputStream oos = new ObjectOutputStream(os);
 * oos.writeObject(sc);
 *
 * InputStream is = ...
 * ObjectInputStream ois = new ObjectInputStream(is);
 * SerializableCookie sc2 = (SerializableCookie)ois.readObject();
 * Cookie c2 = sc2.getCookie();
 * </pre>
 */
public class SerializableCookie implements Serializable
{
    /**
     * Fixed so that recompiling the class does not change its serialization id.
     */
    private static final long serialVersionUID = 6374381828722046732L;
    /**
     * Both cookie fields are transient, so only what writeObject writes is stored; after
     * deserialization cookie is null and clientCookie holds the data.
     */
    private transient final Cookie cookie;
    private transient BasicClientCookie clientCookie;

    public SerializableCookie(Cookie cookie)
    {
        this.cookie = cookie;
    }

    public Cookie getCookie()
    {
        Cookie bestCookie = cookie;
        if (clientCookie != null)
        {
            bestCookie = clientCookie;
        }
        return bestCookie;
    }

    private void writeObject(ObjectOutputStream out){
        // A deserialized instance only holds clientCookie
        Cookie cookie = getCookie();
        try {
            // readObject must read in exactly this order, so adding a field means changing both
            // methods and the stream format.
            out.writeObject(cookie.getName());
            out.writeObject(cookie.getValue());
            out.writeObject(cookie.getComment());
            out.writeObject(cookie.getDomain());
            out.writeObject(cookie.getExpiryDate());
            out.writeObject(cookie.getPath());
            out.writeInt(cookie.getVersion());
            out.writeBoolean(cookie.isSecure());
        } catch (Throwable t) {
            // Rethrows the checked IOException unchanged, even though the method declares no
            // throws clause.
            throw sneakyThrow(t);
        }
    }

    private void readObject(ObjectInputStream in){
        try {
            String name = (String)in.readObject();
            String value = (String)in.readObject();
            clientCookie = new BasicClientCookie(name, value);
            clientCookie.setComment((String)in.readObject());
            clientCookie.setDomain((String)in.readObject());
            clientCookie.setExpiryDate((Date)in.readObject());
            clientCookie.setPath((String)in.readObject());
            clientCookie.setVersion(in.readInt());
            clientCookie.setSecure(in.readBoolean());
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The unchecked cast lets T be inferred as RuntimeException, so checked exceptions pass
        // through unwrapped; the return type only lets callers write throw.
        throw (T)t;
    }
}

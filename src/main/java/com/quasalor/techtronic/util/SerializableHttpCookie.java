/*
 * Makes an HttpCookie storable with Java serialization by writing its fields by hand. writeObject
 * writes each field of getCookie() in a fixed order, and readObject reads them back in that same
 * order into a new HttpCookie. The final cookie field cannot be assigned during deserialization,
 * so the rebuilt cookie goes into clientCookie, which getCookie prefers. A field added to one
 * method must be added at the same position in the other.
 */
package com.quasalor.techtronic.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;

/**
 *
 * HttpCookie that is Serializable.
 *
 */
public class SerializableHttpCookie implements Serializable {

    private static final long serialVersionUID = 6374381323722046732L;
    // Transient because we provide a custom serialization implementation.
    private transient final HttpCookie cookie;

    // Holds the cookie rebuilt on deserialization. It is not serialized itself.
    private transient HttpCookie clientCookie;

    public SerializableHttpCookie(HttpCookie httpCookie) {
        this.cookie = httpCookie;
    }

    public HttpCookie getCookie() {
        // After deserialization, cookie is null and clientCookie holds the rebuilt copy; on a
        // freshly constructed instance, clientCookie is null.
        HttpCookie bestCookie = cookie;
        if (clientCookie != null) {
            bestCookie = clientCookie;
        }
        return bestCookie;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // This goes through getCookie so that an instance that was itself deserialized can be
        // written again.
        HttpCookie current = getCookie();
        out.writeObject(current.getName());
        out.writeObject(current.getValue());
        out.writeObject(current.getComment());
        out.writeObject(current.getCommentURL());
        out.writeObject(current.getDomain());
        out.writeLong(current.getMaxAge());
        out.writeObject(current.getPath());
        out.writeObject(current.getPortlist());
        out.writeInt(current.getVersion());
        out.writeBoolean(current.getSecure());
        out.writeBoolean(current.getDiscard());
    }

    /**
     * Deserializes an HttpCookie from the values written by
     * <code>writeObject</code>.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Arguments are evaluated left to right, so the first two objects read become the name and
        // then the value, matching the order in writeObject.
        this.clientCookie = new HttpCookie((String) in.readObject(), (String) in.readObject());
        this.clientCookie.setComment((String) in.readObject());
        this.clientCookie.setCommentURL((String) in.readObject());
        this.clientCookie.setDomain((String) in.readObject());
        this.clientCookie.setMaxAge(in.readLong());
        this.clientCookie.setPath((String) in.readObject());
        this.clientCookie.setPortlist((String) in.readObject());
        this.clientCookie.setVersion(in.readInt());
        this.clientCookie.setSecure(in.readBoolean());
        this.clientCookie.setDiscard(in.readBoolean());
    }

}

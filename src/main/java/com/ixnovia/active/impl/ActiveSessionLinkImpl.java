/*
 * Captures an active's session as a serialized byte snapshot when built and hands out an
 * independent copy of it on every connect. createPrototype writes the snapshot once in the
 * constructor. createClone reads it back into a new ActiveSession and makes the active whose id
 * was recorded alongside it the current one.
 */
package com.ixnovia.active.impl;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActiveSession;
import com.ixnovia.active.ActiveSessionException;
import com.ixnovia.active.ActiveSessionLink;
import com.ixnovia.active.NoSuchActiveException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ActiveSessionLinkImpl implements ActiveSessionLink {
    /**
     * Bytes written by createPrototype; every clone is deserialized from this same array, so each
     * session returned by connect is a separate object graph.
     */
    byte[] sessionPrototype;
    final Object id;

    public ActiveSessionLinkImpl(Active active) throws IOException {
        sessionPrototype = createPrototype(active.getSession());
        id = active.getId();
    }

    public ActiveSession connect(String alias)
        throws com.ixnovia.active.ActiveSessionException, NoSuchActiveException {
        try {
            // IO and class-loading failures while reading the snapshot are wrapped in
            // ActiveSessionException; a NoSuchActiveException from the id lookup passes through
            // unchanged.
            return createClone();
        } catch (IOException e) {
            throw new ActiveSessionException(e);
        } catch (ClassNotFoundException e) {
            throw new ActiveSessionException(e);
        }
    }

    byte[] createPrototype(ActiveSession session) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(session);
        oos.close();
        return bos.toByteArray();
    }

    ActiveSession createClone()
                throws IOException, ClassNotFoundException, NoSuchActiveException {
        ByteArrayInputStream bis = new ByteArrayInputStream(sessionPrototype);
        ObjectInputStream ois = new ObjectInputStream(bis);
        Object clone = ois.readObject();
        ois.close();
        ActiveSession as = (ActiveSession) clone;
        Active act= as.getActive(id);
        as.setCurrent(act);
        return as;
    }

    public Object getId() {
        return id;
    }
}

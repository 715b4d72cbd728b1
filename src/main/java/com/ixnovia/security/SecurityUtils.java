package com.ixnovia.security;

import com.ixnovia.active.Activity;
import com.ixnovia.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SecurityUtils {
    /**
     * Filtrira objekte tako da se zadre samo objekti na koje imamo pravo akcije <code>activity</code>.
     * Objekti koji nisu SecuritySubject se uvek zadravaju.
     * @param subjects Objekti koje filtriramo.
     * @param activity Aktivnost za koju radimo filtriranje.
     * @return Listu objekata nad kojim je dozvoljena prosledjena aktivnost.
     */
    public static List filterSecuritySubjects(List subjects, Activity activity) {
        // Returns a new list in input order and leaves the input untouched. Elements that are not
        // SecuritySubject, including null, are always kept.
        List al = new ArrayList();

        for (Iterator iterator = subjects.iterator(); iterator.hasNext();) {
            Object obj = iterator.next();
            if (obj instanceof SecuritySubject) {
                SecuritySubject subject = (SecuritySubject) obj;
                if (subject.getActivityGuard().allowed(activity)) {
                    al.add(subject);
                }
            } else {
                al.add(obj);
            }
        }

        return al;
    }

    /**
     * Da li je aktivnost dozvoljena za prosleeni object (ako je ovaj tipa SecuritySubject).
     * @param object Object nad kojim je akcija izvravana.
     * @param activity Aktivnost koja se izvrava.
     * @return true ako je dozvoljena aktivnost ili je object null ili je obian objekat, a u suprotnom false.
     */
    public static boolean activityAllowed(Object object, Activity activity) {
        // instanceof is false for null, so null and plain objects are always allowed.
        if (!(object instanceof SecuritySubject)) {
            return true;
        }
        SecuritySubject subject = (SecuritySubject) object;
        return subject.getActivityGuard().allowed(activity);
    }

    /**
     * Raunanje MD5 hash-a stringa.
     *
     * @param password string (ili password) koji treba da se heira.
     * @return hash vrednost kao niz bajtova
     * @throws IllegalStateException ako digest ne postoji za naznaen algoritam
     */
    public static byte[] hash(String password) {
        MessageDigest md;
        try {
            // The bytes come from the platform default charset, so hashes of non-ASCII text depend
            // on it. A null password throws NullPointerException, and the result is always 16
            // bytes.
            md = MessageDigest.getInstance("MD5");
            md.update(password.getBytes());
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            Log.err(e);
            // Rethrown unchecked so callers need no throws clause. Only the message is kept, not
            // the cause.
            throw new IllegalStateException(e.getMessage());
        }
    }
}

/*
 * Reads and writes three preference keys: a boolean adult flag and two string sets of emails.
 * Emails enter the pending set through addPendingEmail and move to the accepted set through
 * acceptEmails. clear wipes every key, the adult flag included.
 */
package games.my.mrgs.coppa.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The COPPA answers, kept in the "mrgscoppa" preferences: an adult user, the parents' emails sent
 * and waiting for the parent (pending), and those the parent accepted.
 */
public final class CoppaStorage {
    private static final String KEY_ADULT = "adult_user";
    private static final String KEY_PENDING = "pending_emails";
    private static final String KEY_ACCEPTED = "accepted_emails";

    private final SharedPreferences prefs;

    CoppaStorage(Context context) {
        prefs = context.getSharedPreferences("mrgscoppa", Context.MODE_PRIVATE);
    }

    public boolean wasAcceptedAdultUser() {
        return prefs.getBoolean(KEY_ADULT, false);
    }

    public void setAcceptedAdultUser() {
        prefs.edit().putBoolean(KEY_ADULT, true).apply();
    }

    public boolean hasSavedPendingEmails() {
        return !getPendingEmails().isEmpty();
    }

    public Set<String> getPendingEmails() {
        // A copy is returned because the set from getStringSet must not be changed in place;
        // callers may edit the copy freely.
        return new HashSet<>(prefs.getStringSet(KEY_PENDING, new HashSet<>()));
    }

    public void addPendingEmail(String email) {
        Set<String> pending = getPendingEmails();
        // Adding an email that is already pending leaves the set as it was.
        pending.add(email);
        prefs.edit().putStringSet(KEY_PENDING, pending).apply();
    }

    public boolean hasAtLeastOneAcceptedEmail() {
        return !prefs.getStringSet(KEY_ACCEPTED, new HashSet<>()).isEmpty();
    }

    /** Moves these emails from pending to accepted. */
    public void acceptEmails(Collection<String> emails) {
        Set<String> pending = getPendingEmails();
        // With pending {a, b} and emails [b, c], pending becomes {a} and accepted gains b and c,
        // even though c was never pending.
        pending.removeAll(emails);
        Set<String> accepted = new HashSet<>(prefs.getStringSet(KEY_ACCEPTED, new HashSet<>()));
        accepted.addAll(emails);
        // Both sets are written in one edit, so they are stored together.
        prefs.edit().putStringSet(KEY_PENDING, pending).putStringSet(KEY_ACCEPTED, accepted).apply();
    }

    void clear() {
        prefs.edit().clear().apply();
    }
}

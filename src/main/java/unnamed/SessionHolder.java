/*
 * Pairs a session with a remember flag. accountId is copied from the session's keyHash at
 * construction, so later changes to keyHash do not reach it.
 */
package unnamed;

public final class SessionHolder {
    public final String accountId;

    public final boolean remember;

    public final InviteCode session;

    public SessionHolder(InviteCode session, boolean remember) {
        this.accountId = (String) session.keyHash;
        this.remember = remember;
        this.session = session;
    }
}

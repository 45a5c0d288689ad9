/*
 * Checked exception thrown by LicenseManager.signIn when the server refuses the lease (403 or 426)
 * after the account and its denial were saved. ErrorDialogUpdater tests for it to close the
 * sign-in dialog and open the access gate instead of showing the message as an error.
 */
package unnamed;

public final class DeniedAccessException extends Exception {
    public DeniedAccessException(String message) {
        super(message);
    }
}

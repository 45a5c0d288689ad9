/*
 * Immutable pairing of a name with an InviteCode handler and a flag marking the entry as required.
 */
package unnamed;

public final class ServiceEntry {
    public final InviteCode handler;
    public final String name;
    public final boolean required;

    public ServiceEntry(String name, InviteCode handler, boolean required) {
        this.name = name;
        this.handler = handler;
        this.required = required;
    }
}

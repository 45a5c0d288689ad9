/*
 * Binds a controller, a request and a state code, so code that only receives a
 * BooleanSupplier, such as the network calls in SecureStore, can ask between steps whether this
 * attempt still counts.
 */
package unnamed;

// Talebin hâlâ güncel olup olmadığını denetleyiciye sorar.
public final class StatusCheck implements java.util.function.BooleanSupplier {

    public final SessionToken request;
    public final int state;
    public final SosRequestController checker;

    public StatusCheck(SosRequestController controller, SessionToken request, int state) {
        this.checker = controller;
        this.request = request;
        this.state = state;
    }

    @Override
    public final boolean getAsBoolean() {
        // The question is asked again on every call, so the answer can turn false partway through
        // an operation.
        return checker.isCurrent(request, state);
    }
}

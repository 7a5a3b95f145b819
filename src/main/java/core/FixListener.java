/*
 * Receives each fix the engine injects and hands it to the controller, whose refresh reports it.
 */
package core;

public final class FixListener {
    public final MockController controller;

    public FixListener(MockController controller) {
        this.controller = controller;
    }

    public void onFix(LocationFix fix) {
        controller.lastFix = fix;
    }
}

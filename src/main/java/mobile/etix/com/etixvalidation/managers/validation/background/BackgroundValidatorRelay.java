/*
 * Holds a volatile on/off flag, on at creation: stop turns it off, resume turns it back on, and
 * canContinue reads it.
 */
package mobile.etix.com.etixvalidation.managers.validation.background;

public class BackgroundValidatorRelay {
    private volatile boolean active;

    public BackgroundValidatorRelay() {
        this.active = true;
    }

    public void resume() {
        active = true;
    }

    public void stop() {
        active = false;
    }

    public boolean canContinue() {
        return active;
    }
}

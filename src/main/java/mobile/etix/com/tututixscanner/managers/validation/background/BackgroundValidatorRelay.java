package mobile.etix.com.tututixscanner.managers.validation.background;

/**
 * A volatile on/off flag that flush steps read before each item; stop ends a flush at its next
 * step, and resume re-arms it.
 */
public class BackgroundValidatorRelay {

    private volatile boolean active = true;

    public BackgroundValidatorRelay() {}

    public void resume() {
        this.active = true;
    }

    public void stop() {
        this.active = false;
    }

    public boolean canContinue() {
        return this.active;
    }

}

/*
 * Exception that carries the DiagnosisStage it refers to; the stage is set once and read back with
 * getStage.
 */
package mobile.etix.com.tututixscanner.managers.diagnostics;

public class DiagnosisException extends Exception {
    private DiagnosisStage stage;

    public DiagnosisException(DiagnosisStage stage) {
        this.stage = stage;
    }

    public DiagnosisStage getStage() {
        return stage;
    }
}

/*
 * Exception that records which diagnosis stage it concerns, readable through getStage; it sets no
 * message or cause.
 */
package mobile.etix.com.etixvalidation.managers.diagnostics;

public class DiagnosisException extends Exception {
    private DiagnosisStage stage;

    public DiagnosisException(DiagnosisStage stage) {
        this.stage = stage;
    }

    public DiagnosisStage getStage() {
        return stage;
    }
}

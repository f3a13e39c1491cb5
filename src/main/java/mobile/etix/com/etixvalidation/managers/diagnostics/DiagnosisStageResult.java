/*
 * Pairs a diagnosis stage with whether it was reachable. Both values are set by the constructor
 * and only read afterwards.
 */
package mobile.etix.com.etixvalidation.managers.diagnostics;

public class DiagnosisStageResult {
    private boolean reachable;
    private DiagnosisStage stage;

    public DiagnosisStageResult(DiagnosisStage stage, boolean reachable) {
        this.reachable = reachable;
        this.stage = stage;
    }

    public boolean isReachable() {
        return reachable;
    }

    public DiagnosisStage stage() { return stage; }
}

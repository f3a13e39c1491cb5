/*
 * Pairs a diagnosis stage with whether its check succeeded; both fields are set only in the
 * constructor, and ConnectionDiagnosisManager emits one per stage checked.
 */
package mobile.etix.com.tututixscanner.managers.diagnostics;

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

    public DiagnosisStage stage() {
        return stage;
    }
}

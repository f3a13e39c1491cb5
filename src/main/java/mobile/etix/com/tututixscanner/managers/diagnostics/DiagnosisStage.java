/*
 * Diagnosis steps, listed in the order ConnectionDiagnosisManager runs them.
 */
package mobile.etix.com.tututixscanner.managers.diagnostics;

public enum DiagnosisStage {
    WIFI,
    INTERNET,
    ETIX_SERVERS,
    TIMESTAMP
}

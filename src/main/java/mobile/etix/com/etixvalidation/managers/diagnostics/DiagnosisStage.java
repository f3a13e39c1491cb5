/*
 * Diagnosis stages, in the order ConnectionDiagnosisManager checks them.
 */
package mobile.etix.com.etixvalidation.managers.diagnostics;

public enum DiagnosisStage {
    WIFI, INTERNET, ETIX_SERVERS, TIMESTAMP
}

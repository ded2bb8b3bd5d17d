package com.raldavio.runtime.integrations;

import com.raldavio.api.RuntimeDiagnostics;

/**
 * The runtime's diagnostics; Api hands it out, and nothing reads a member yet.
 */
public class RuntimeDiagnosticsImpl implements RuntimeDiagnostics {
}

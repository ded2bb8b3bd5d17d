package com.raldavio.api;

import android.support.annotation.Keep;

/**
 * What the runtime tells about itself; returned by Api.getRuntimeDiagnostics().
 */
@Keep
public interface RuntimeDiagnostics {
}

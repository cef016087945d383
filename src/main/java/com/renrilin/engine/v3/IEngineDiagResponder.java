/*
 * Reports engine diagnostics as a Gson JsonElement through one method.
 */
package com.renrilin.engine.v3;

import com.google.gson.JsonElement;

public interface IEngineDiagResponder {
    JsonElement getDiagnostics();

}

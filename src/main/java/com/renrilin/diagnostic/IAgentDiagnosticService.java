/*
 * Marker interface that types the diagnostic service as an authorized service.
 */
package com.renrilin.diagnostic;

import com.renrilin.service.IAuthorizedService;

public interface IAgentDiagnosticService extends IAuthorizedService {
}

/*
 * A concrete class that adds nothing, so the delegating defaults can be instantiated.
 */
package com.ixlatra.service.peer;

public class AuthorizerServiceImpl implements AuthorizerService {
}

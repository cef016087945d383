// Stand-in for the vendor's command runtime, written from its callers: marks a command of the client runtime.
package com.renrilin.runtime;

public interface ICmdPayloadEquals {
}

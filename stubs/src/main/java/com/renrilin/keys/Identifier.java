// Stand-in for the vendor's typed-id library, written from its callers: an id that can print itself.
package com.renrilin.keys;

import java.io.Serializable;

public interface Identifier extends Serializable {

    String asString();
}

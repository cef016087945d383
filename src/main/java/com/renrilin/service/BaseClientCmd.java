/*
 * Base for commands whose exec produces a result of type T.
 */
package com.renrilin.service;

import com.renrilin.runtime.ICmdPayloadEquals;

public abstract class BaseClientCmd<T> implements ICmdPayloadEquals {

    public abstract T exec();

}

package com.renrilin.service.proxy;

import java.util.List;
import java.util.function.Supplier;

/**
 * Supplies the Auto-Proxy Config URLs.
 */
public interface ProxyAutoConfigUrlSupplier extends Supplier<List<String>> {
}

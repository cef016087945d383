/*
 * Lets an object collect the Guava Services it depends on and list them later.
 */
package com.renrilin.service;

import com.google.common.util.concurrent.Service;

import java.util.List;

public interface IServiceWithDependentServices {

    void addDependentService(Service service);

    List<Service> getDependentServices();
}

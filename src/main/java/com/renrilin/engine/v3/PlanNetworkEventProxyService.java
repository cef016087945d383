/*
 * Relays changes in the social network model to the V3 engine services while this Guava idle
 * service runs. startUp registers the service as an observer of the social network model. shutDown
 * raises a shutdown flag and then removes the observer. On each model change,
 * V3PlanNetworkService.updatePlans produces one PlanNetworkUpdatedEvent, which is handed in turn
 * to the data pipe, backup session controller and file activity services. The backup service then
 * receives the raw model.
 */
package com.renrilin.engine.v3;

import com.ixlatra.service.model.IModelObserver;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.model.Model;
import com.renrilin.engine.v3.datapipe.DataPipeService;
import com.renrilin.engine.v3.datasession.BackupSessionControllerService;
import com.renrilin.engine.v3.fileactivity.FileActivityService;
import com.renrilin.featuretoggle.AssociatedFeatureToggle;
import com.renrilin.featuretoggle.FeatureToggle;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.backup.BackupService;
import com.renrilin.service.plan.PlanNetworkUpdatedEvent;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Proxies plan network events from the service model to the engine services
 */
@AuthScope
@AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
public class PlanNetworkEventProxyService extends AbstractIdleService implements IAuthorizedService, IModelObserver {

	private static final Logger log = LoggerFactory.getLogger(PlanNetworkEventProxyService.class, "V3E::");
	private final BackupService backupService;
	private final BackupSessionControllerService sessionService;
	private final DataPipeService dataPipeService;
	private final V3PlanNetworkService planNetworkService;
	private final IServiceModel serviceModel;
	private final FileActivityService fileActivityService;
	/**
	 * Set in shutDown before the observer is removed, so a modelChanged call that arrives during
	 * or after shutdown returns without updating plans. It is an AtomicBoolean, so a value set on
	 * the shutdown thread is visible to whichever thread delivers model changes.
	 */
	private final AtomicBoolean isShutDown;

	@Inject
	public PlanNetworkEventProxyService(
		final BackupService backupService,
		final BackupSessionControllerService sessionService,
		final DataPipeService dataPipeService,
		final V3PlanNetworkService planNetworkService,
		final IServiceModel serviceModel,
		final FileActivityService fileActivityService) {

		log.debug("Constructed");
		this.backupService = backupService;
		this.sessionService = sessionService;
		this.dataPipeService = dataPipeService;
		this.planNetworkService = planNetworkService;
		this.serviceModel = serviceModel;
		this.fileActivityService = fileActivityService;
		this.isShutDown = new AtomicBoolean(false);
	}

	@Override
	protected void startUp() throws Exception {
		log.debug("STARTING");
		Stopwatch sw = Stopwatch.createStarted();
		this.serviceModel.getSocialNetworkModel().addObserver(this);
		log.info("STARTED {} in {}", this.getClass().getSimpleName(), sw);
	}

	@Override
	protected void shutDown() throws Exception {
		log.debug("STOPPING");
		Stopwatch sw = Stopwatch.createStarted();
		this.isShutDown.set(true);
		this.serviceModel.getSocialNetworkModel().removeObserver(this);
		log.info("STOPPED {} in {}", this.getClass().getSimpleName(), sw);
	}

	@Override
	public void modelChanged(Model model) {
		if (isShutDown.get()) {
			return;
		}

		// updatePlans runs once per notification, and its single event is shared, so all three
		// services see the same network change. backupService.modelChanged comes last and receives
		// the model itself rather than the event.
		PlanNetworkUpdatedEvent event = planNetworkService.updatePlans();
		dataPipeService.onPlanNetworksUpdated(event);
		sessionService.onPlanNetworksUpdated(event);
		fileActivityService.onPlanNetworksUpdated(event);
		backupService.modelChanged(model);
	}
}

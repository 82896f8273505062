/*
 * Runs the deleted-version migration phase through a generic Controller named "deletedversion",
 * which obtains producers and consumers from the inner factory. The DAO, metrics, star-star
 * utilities and change set time adjuster are kept as fields only so the factory can hand them to
 * each DeletionsProducer and DeletionsConsumer it creates. The change set and configuration
 * checkers go directly to the Controller, and createProducer receives them as arguments rather
 * than from fields. runMigration is the single entry point and delegates to the Controller.
 */
package com.ibm.rdm.repotools.internal.migration.m06;

import com.ibm.rdm.repotools.internal.migration.m06.exceptions.Migration06Exception;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts.IStarStarChangeSetUtils;
import com.ibm.rdm.repotools.internal.migration.m06.model.AbstractConsumer;
import com.ibm.rdm.repotools.internal.migration.m06.model.AbstractProducer;
import com.ibm.rdm.repotools.internal.migration.m06.model.Controller;
import com.ibm.rdm.repotools.internal.migration.m06.model.IMigrationDAO;
import com.ibm.rdm.repotools.internal.migration.m06.model.IProducerConsumerFactory;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.Migration06PerfMetrics;
import com.ibm.rdm.service.migration.IMigrationConfiguration;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeletionsController {

	private final Log log = LogFactory.getLog(DeletionsController.class);
	
	private final IMigrationDAO dao;
	private final Controller<DeletedState, Void> baseController;
	private final IStarStarChangeSetUtils starStarChangeSetUtils;
	private final IChangeSetCreationTimeAdjuster changeSetCreationTimeAdjuster;
	private final Migration06PerfMetrics migrationMetrics;
	
	public DeletionsController(IMigrationDAO dao, IMigrationConfiguration migrationConf, Migration06PerfMetrics migrationMetrics,
			                   IStarStarChangeSetUtils starStarChangeSetUtils, IChangeSetCreationTimeAdjuster changeSetCreationTimeAdjuster,
			                   IChangeSetChecker changeSetChecker, IConfigurationChecker configurationChecker) {
		// The same metrics object goes to the Controller and, through the factory, to every
		// producer and consumer.
		this.baseController = new Controller<DeletedState, Void>("deletedversion", 
				new ProducerConsumerFactory(), migrationConf, 
				migrationMetrics, changeSetChecker, configurationChecker);
		this.dao = dao;
		this.starStarChangeSetUtils = starStarChangeSetUtils;
		this.migrationMetrics = migrationMetrics;
		this.changeSetCreationTimeAdjuster = changeSetCreationTimeAdjuster;
	}

	/**
	 * Inner class so that both create methods read the enclosing controller's fields; every
	 * producer and consumer it creates shares the same DAO, metrics and adjuster instances.
	 */
	private class ProducerConsumerFactory implements IProducerConsumerFactory<DeletedState, Void> {

		/* (non-Javadoc)
		 * @see com.ibm.rdm.repotools.internal.migration.m06.model.IProducerConsumerFactory#createProducer(java.lang.String, java.util.concurrent.BlockingQueue, java.util.concurrent.atomic.AtomicInteger, com.ibm.rdm.repotools.internal.migration.m06.IChangeSetChecker, com.ibm.rdm.repotools.internal.migration.m06.IConfigurationChecker)
		 */
		@Override
		public AbstractProducer<DeletedState, Void> createProducer(
				String producerName, BlockingQueue<DeletedState> sharedQueue,
				AtomicInteger activeProducers, 
				IChangeSetChecker changeSetChecker,
				IConfigurationChecker configurationChecker) {
			
			return new DeletionsProducer(producerName, sharedQueue, activeProducers, dao, 
					                     changeSetChecker, configurationChecker, migrationMetrics);
		}

		/* (non-Javadoc)
		 * @see com.ibm.rdm.repotools.internal.migration.m06.model.IProducerConsumerFactory#createConsumer(java.lang.String, java.util.concurrent.BlockingQueue, java.util.concurrent.atomic.AtomicInteger)
		 */
		@Override
		public AbstractConsumer<DeletedState, Void> createConsumer(
				String consumerName, BlockingQueue<DeletedState> sharedQueue,
				AtomicInteger activeProducers) {
			// All consumers share the one change set creation time adjuster passed to this
			// controller's constructor.
			return new DeletionsConsumer(consumerName, sharedQueue, activeProducers, dao, migrationMetrics, 
					starStarChangeSetUtils, changeSetCreationTimeAdjuster);
		}
		
	}
	
	/**
	 * @throws Migration06Exception
	 */
	public void runMigration() throws Migration06Exception {
		// Delegates entirely to the Controller; any failure surfaces from its run method.
		baseController.run();
	}
}

/*
 * Tracks the state of a TRS validation through four distributed value holders obtained from
 * IDistributedOperationService: a start flag, a stop flag, the current step name and the
 * comparison result. The discrepancy lists are plain static fields, so they exist only in this
 * JVM. One instance is created lazily by the first getProgressInstance call. Readers that find a
 * holder unset seed it with a default (false or INITIALIZING) through compareAndSet against null,
 * and writers read the current value first and pass it as the expected value of compareAndSet.
 */
package com.ibm.rqm.process.trs.validation;

import com.ibm.team.jfs.app.distributed.BooleanValueSerializer;
import com.ibm.team.jfs.app.distributed.StringValueSerializer;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IDistributedOperationService;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * A singleton class to be used for keeping track of the progress of TRS validation. The class uses the Runtime
 * distributed objects present.
 * 
 * 
 *         Note: this is not thread safe.
 */
public class TRSValidationProgress {

    /**
     * Steps
     */
    public enum STEPS {
        /**
         * Steps are stored in the currentStep holder by name, so renaming a constant makes a
         * stored value written under the old name fail in valueOf.
         */
        INITIALIZING, STARTED, FETCHING_ITEMS, FETCHING_TRS, CALCULATING_DISCREPANCIES, FINISHED, REPAIRING, CANCELLED
    };

    /**
     * Created once per JVM; later getProgressInstance calls return it whatever service they pass.
     */
    private static TRSValidationProgress instance = null;

    /**
     * Logger
     */
    public static Logger LOGGER = Logger.getLogger(TRSValidationProgress.class);

    /*
     * Distributed value holders
     */
    private IDistributedOperationService.IDistributedValue<Boolean> startComparison;

    private IDistributedOperationService.IDistributedValue<Boolean> stopComparison;

    private IDistributedOperationService.IDistributedValue<String> currentStep;

    private IDistributedOperationService.IDistributedValue<Boolean> comparisonResult;

    /**
     * @param distOperationService
     * @return The singleton instance
     */
    public static TRSValidationProgress getProgressInstance(IDistributedOperationService distOperationService) {
        if (instance == null) {
            instance = new TRSValidationProgress(distOperationService);
        }
        return instance;
    }

    /**
     * @param distOperationService
     * @param logger
     *            If not null, replaces the logger used by the class.
     * @return The singleton instance
     */
    public static TRSValidationProgress getProgressInstance(IDistributedOperationService distOperationService,
            Logger logger) {
        if (instance == null) {
            instance = new TRSValidationProgress(distOperationService);
        }

        // Replaces the static logger for every user of the class, even when the instance already
        // existed.
        if (logger != null) {
            LOGGER = logger;
        }

        return instance;
    }

    /*
     * Used to save the last discrepancies found (not serialized)
     */
    private static List<String> lastTrsDiscrepancies = null;

    /**
     * Not held in a distributed value, so another node reading these gets null or its own lists.
     */
    private static List<String> lastRepositoryDiscrepancies = null;

    /**
     * Hidden constructor
     */
    private TRSValidationProgress(IDistributedOperationService distOperationService) {
        try {
            // Keys are the fully qualified class name plus a suffix, e.g.
            // "com.ibm.rqm.process.trs.validation.TRSValidationProgress.currentStep", so any node
            // asking for the same key gets the same holder.
            startComparison = distOperationService.getValueHolder(getClass().getName() + ".startComparison",
                    new BooleanValueSerializer());
            stopComparison = distOperationService.getValueHolder(getClass().getName() + ".stopComparison",
                    new BooleanValueSerializer());
            currentStep = distOperationService.getValueHolder(getClass().getName() + ".currentStep",
                    new StringValueSerializer());
            comparisonResult = distOperationService.getValueHolder(getClass().getName() + ".comparisonResult",
                    new BooleanValueSerializer());
        } catch (TeamRepositoryException e) {
            // Wrapped so the factory methods need not declare the checked exception; because the
            // constructor throws, instance stays null and the next call tries again.
            throw new RuntimeException(e);
        }
    }

    /**
     * Clears the last discrepancies found
     */
    private void reinitializeStatusVariables() {
        // Only the in-memory lists are emptied; no distributed holder changes here.
        cleanUpTrsDiscrepancies();
        cleanUpRepoDiscrepancies();
    }

    public boolean isComparisonStopped() {
        Boolean stopComparisonValue = null;
        try {
            stopComparisonValue = stopComparison.get();
            if (stopComparisonValue == null) {
                // A null value means the flag was never set, so false is seeded with null as the
                // expected value.
                stopComparison.compareAndSet(stopComparisonValue, false);
                return false;
            }
            return stopComparisonValue;
        } catch (TeamRepositoryException e) {
            LOGGER.error("Error while reading distributed value: stopComparison", e); //$NON-NLS-1$
            return false;
        }
    }

    /**
     * Tells to the node that is running the comparison to stop the comparison progress
     * 
     * @param stop
     *            true to request the comparison to stop
     */
    public void setStopComparison(boolean stop) {
        Boolean stopComparisonCurrentValue = null;
        try {
            stopComparisonCurrentValue = stopComparison.get();
            // Writes only when the flag is unset or differs, e.g. current true and stop true leads
            // to no write.
            if (stopComparisonCurrentValue == null || stopComparisonCurrentValue.booleanValue() != stop)
                stopComparison.compareAndSet(stopComparisonCurrentValue, stop);
        } catch (TeamRepositoryException e) {
            LOGGER.error("Error while setting distributed value: stopComparison", e); //$NON-NLS-1$
        }
    }

    public boolean isValidationInProgress() {
        STEPS currentStep = getCurrentStep();
        // Only INITIALIZING and FINISHED count as idle, so CANCELLED and REPAIRING still report a
        // validation in progress.
        if (currentStep == STEPS.FINISHED || currentStep == STEPS.INITIALIZING) {
            return false;
        } else {
            return true;
        }
    }

    public STEPS getCurrentStep() {
        String currentStepValueString = null;
        try {
            currentStepValueString = currentStep.get();
            if (currentStepValueString != null) {
                // The holder is read again here; a name that is no STEPS constant makes valueOf
                // throw IllegalArgumentException, which is not caught.
                return STEPS.valueOf(currentStep.get());
            } else {
                // Seeds INITIALIZING only if the value is still null; after this, and after a read
                // error, the method falls through and returns INITIALIZING.
                currentStep.compareAndSet(null, STEPS.INITIALIZING.name());
            }
        } catch (TeamRepositoryException e) {
            LOGGER.error("Error while reading distributed value: currentStep", e); //$NON-NLS-1$
        }
        return STEPS.INITIALIZING;
    }

    public void setCurrentStep(STEPS step) {
        String currentStepValue = null;
        try {
            currentStepValue = currentStep.get();
            // The step is written whatever the previous step was; there is no check of step order.
            currentStep.compareAndSet(currentStepValue, step.name());
        } catch (TeamRepositoryException e) {
            LOGGER.error("Error while writing distributed value: currentStep", e); //$NON-NLS-1$
        }
    }

    /**
     * Resets the step to INITIALIZING and the stop flag to false and empties the discrepancy
     * lists; the start flag and the comparisonResult holder keep their values.
     */
    public void clearAllProperties() {
        clearComparisonResults();
        setCurrentStep(STEPS.INITIALIZING);
        setStopComparison(false);
        reinitializeStatusVariables();
    }

    public void clearComparisonResults() {
        cleanUpTrsDiscrepancies();
        cleanUpRepoDiscrepancies();
    }

    public void setComparisonResult(boolean comparisonResult, List<String> localLastTrsDiscrepancies,
            List<String> localLastRepositoryDiscrepancies) {
        try {
            Boolean previousComparisonResult = this.comparisonResult.get();
            // The result goes to the distributed holder, while the lists below are kept by
            // reference, so later cleanUp calls empty the caller's own lists and need them to
            // support clear().
            this.comparisonResult.compareAndSet(previousComparisonResult, comparisonResult);
        } catch (TeamRepositoryException e) {
            LOGGER.error("Error while writing distributed value: comparisonResult", e); //$NON-NLS-1$
        }

        TRSValidationProgress.lastTrsDiscrepancies = localLastTrsDiscrepancies;
        TRSValidationProgress.lastRepositoryDiscrepancies = localLastRepositoryDiscrepancies;
    }

    public boolean getComparisonResult() {
        try {
            Boolean comparisonResult = this.comparisonResult.get();

            // An unset result reads as false, the same as a read error.
            if (comparisonResult == null) {
                return false;
            }

            return comparisonResult;
        } catch (TeamRepositoryException e) {
            LOGGER.error("Error while writing distributed value: comparisonResult", e); //$NON-NLS-1$
        }
        return false;
    }

    public List<String> getLastTrsDiscrepancies() {
        return lastTrsDiscrepancies;
    }

    public List<String> getLastRepositoryDiscrepancies() {
        return lastRepositoryDiscrepancies;
    }

    public void cleanUpTrsDiscrepancies() {
        // Null means no result has been stored in this JVM yet, so there is nothing to clear.
        if (lastTrsDiscrepancies != null) {
            lastTrsDiscrepancies.clear();
        }
    }

    public void cleanUpRepoDiscrepancies() {
        if (lastRepositoryDiscrepancies != null) {
            lastRepositoryDiscrepancies.clear();
        }
    }

    public void setStartTRSValidation(boolean start) {
        try {
            // Overwrites whatever start value was read, including null.
            Boolean startComparisonCurrentValue = startComparison.get();
            startComparison.compareAndSet(startComparisonCurrentValue, start);
        } catch (TeamRepositoryException e) {
            LOGGER.error("Error while setting distributed value: startComparison", e); //$NON-NLS-1$
        }
    }

    public boolean getStartTRSValidation() {
        Boolean startComparisonValue = null;
        try {
            startComparisonValue = startComparison.get();
            // Same seeding as the stop flag: an unset start flag becomes false.
            if (startComparisonValue == null) {
                startComparison.compareAndSet(startComparisonValue, false);
                return false;
            }
            return startComparisonValue;
        } catch (TeamRepositoryException e) {
            LOGGER.error("Error while reading distributed value: startComparison", e); //$NON-NLS-1$
            return false;
        }
    }
}

package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;

import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * Creates the saver of a single-column attribute, by the attribute's type.
 */
public final class SaveFeatureFactory {

    private SaveFeatureFactory() {
    }

    /**
     * @param parameterIndex the position of the attribute's column among the statement's parameters
     */
    public static ISaveFeature createSaveAttribute(FeatureMap featureMap, int parameterIndex) {
        EClassifier type = featureMap.getFeature().getEType();
        // Types are compared by identity with the package's classifiers.
        if (type == RepositoryPackage.eINSTANCE.getTimestamp()) {
            return new SaveTimestamp(featureMap, parameterIndex);
        }
        // Any type that is neither timestamp nor date gets the generic value saver.
        if (type == EcorePackage.eINSTANCE.getEDate()) {
            return new SaveDate(featureMap, parameterIndex);
        }
        return new SaveValueAttribute(featureMap, parameterIndex);
    }
}

/*
 * Pairs a parsed Jena Model with optional primary text: the one-argument constructor leaves the
 * text empty, the two-argument one fills it, and isInvalid is true only when text was given.
 */
package com.ibm.rdm.fronting.server.common.util;

import com.hp.hpl.jena.rdf.model.Model;

import java.util.Optional;

public class ArtifactModel {
    private Model model;
    private Optional<String> invalidPrimaryText;

    public ArtifactModel(Model model) {
        this.model = model;
        invalidPrimaryText = Optional.empty();
    }

    public ArtifactModel(Model model, String invalidPrimaryText) {
        this.model = model;
        this.invalidPrimaryText = Optional.of(invalidPrimaryText);
    }

    public Model getModel() {
        return model;
    }

    public boolean isInvalid() {
        return invalidPrimaryText.isPresent();
    }

    public Optional<String> getInvalidPrimaryText() {
        return invalidPrimaryText;
    }
}

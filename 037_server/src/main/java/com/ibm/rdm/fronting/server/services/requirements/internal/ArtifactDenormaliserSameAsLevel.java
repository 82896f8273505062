/*
 * Flattens hasAttrVal nodes into direct subject-to-value triples, as the project-level pass does.
 * It first replaces each attribute definition URI with the canonical URI of its well-known
 * attribute whenever the type system knows one. For the artifact format attribute, it also
 * rewrites a value URI that has a fragment so the fragment sits under the artifact format
 * namespace. Triples are gathered during the scan and added to the model only afterwards.
 */
package com.ibm.rdm.fronting.server.services.requirements.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import java.util.ArrayList;
import java.util.List;

public class ArtifactDenormaliserSameAsLevel extends ArtifactDenormaliser {

    public ArtifactDenormaliserSameAsLevel(IInternalHttpServiceExecutionContext context, Model model) {
        super(context, model);

    }

    @Override
    public void denormalise() throws Exception {
        List<Statement> statementsToAdd = new ArrayList<Statement>();

        StmtIterator stmtIt = model.listStatements();

        while (stmtIt.hasNext()) {

            Statement stmt = stmtIt.next();

            if (stmt.getPredicate().equals(RRS30.hasAttrVal)) {

                Statement attrDefStmt = stmt.getProperty(RRS30.hasAttrDef);
                Statement rdfValueStmt = stmt.getProperty(RDF.value);

                if (attrDefStmt != null && rdfValueStmt != null) {

                    String attrDef = attrDefStmt.getResource().getURI();
                    RDFNode object = rdfValueStmt.getObject();

                    // Makes one type-system lookup per attribute value; a null result means the
                    // attribute has no well-known definition, so its own URI stays the predicate.
                    String sameAs = getWellKnownUrl(attrDef);
                    if (sameAs != null) {
                        // This is a wellknown attribute, so convert the
                        // name to the canonical name
                        attrDef = sameAs;
                    }

                    // For this attribute the value must be a URI resource, because its URI is read
                    // through asResource.
                    if (attrDef.equals(RRMType.WellKnownTypes.ArtifactFormat.getNamespace())) {
                        // Fix up the artifact format
                        String objectUri = object.asResource().getURI();
                        // For example, a value ending in "#Text" becomes the artifact format
                        // namespace followed by "#Text"; a URI with no "#" is kept as it is.
                        int hashIdx = objectUri.indexOf("#");
                        if (hashIdx >= 0) {
                            // So this uses a hash name rather than the well
                            // known name, so fix that up
                            String newUri = RRMType.WellKnownTypes.ArtifactFormat.getNamespace() + "#"
                                    + objectUri.substring(hashIdx + 1);

                            object = model.createResource(newUri);

                        }
                    }
                    // When a canonical URI was found, it is the predicate, so well-known
                    // attributes appear under their canonical property rather than the
                    // project-specific one.
                    Statement triple = model.createStatement(stmt.getSubject(), model.getProperty(attrDef), object);
                    statementsToAdd.add(triple);
                }
            }

        }

        // Additions are deferred until the iteration ends, for the same reason as in the
        // project-level pass.
        for (Statement statement : statementsToAdd) {
            model.add(statement);
        }

    }

}

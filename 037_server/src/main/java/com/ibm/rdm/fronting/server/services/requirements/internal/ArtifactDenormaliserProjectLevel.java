/*
 * Flattens attribute values in a Jena model. For each hasAttrVal node that carries both hasAttrDef
 * and rdf:value, it adds a direct triple from the owning subject to the value, using the attribute
 * definition URI itself as the predicate. New triples are collected during the scan and added only
 * after it finishes.
 */
package com.ibm.rdm.fronting.server.services.requirements.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import java.util.ArrayList;
import java.util.List;

public class ArtifactDenormaliserProjectLevel extends ArtifactDenormaliser {

    public ArtifactDenormaliserProjectLevel(IInternalHttpServiceExecutionContext context, 
                                            Model model){
        super(context, model);
    }
    
    @Override
    public void denormalise()  throws Exception {
        
        List<Statement> statementsToAdd = new ArrayList<Statement>();
        
        StmtIterator stmtIt = model.listStatements();
        
        while(stmtIt.hasNext()){
            
            Statement stmt = stmtIt.next();
            
            // Value nodes missing either property are skipped silently; if a node has several,
            // getProperty returns just one of them.
            if(stmt.getPredicate().equals(RRS30.hasAttrVal)){
                
                Statement attrDefStmt = stmt.getProperty(RRS30.hasAttrDef);
                Statement rdfValueStmt = stmt.getProperty(RDF.value);
                
                if(attrDefStmt != null && rdfValueStmt != null){
                
                    String attrDef = attrDefStmt.getResource().getURI();
                    RDFNode object = rdfValueStmt.getObject();
                
                    // For example, subject S with hasAttrVal _:v, where _:v has hasAttrDef <A> and
                    // rdf:value "x", yields the triple S <A> "x".
                    Statement triple = model.createStatement(stmt.getSubject(), model.getProperty(attrDef), object);
                    statementsToAdd.add(triple);
                }
            }
            
        }
        
        // Adding statements while the model iterator is open would modify the model under it,
        // which Jena reports as a concurrent modification, so additions wait until the loop ends.
        for(Statement statement :  statementsToAdd){
            model.add(statement);
        }
    }

}

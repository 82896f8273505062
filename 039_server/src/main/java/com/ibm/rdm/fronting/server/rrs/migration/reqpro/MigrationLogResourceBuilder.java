/*
 * Builds and updates two Jena RDF models for a ReqPro migration, returning each one as bytes from
 * RDFWriterUtil.serializeModelToUTF8: a status resource and a log resource.
 * buildReqProMigrationStatusModel and buildReqProMigrationLogModel create fresh models. The update
 * methods take a model that already holds what those built and change it in place, so they must be
 * given such a model. Log entries are blank nodes hung off the Errors, Warnings or Informationals
 * node under a property named from a SHA-1 hex of the resource ID. Each public method serializes
 * the whole model with the writer from getUpdateWriter, using the resource URL as base.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MigrationLogResourceBuilder {
	
	/* update the model with the current status of the migration module. */
	public byte[] updateModelWithStatus(Model projectMappingsResourceModel, MigrationTasksUtil.MigrationStatus status, String statusMessage, String remainingPkgs, String migrationStatusResourceUrl) throws Exception
	{
		/* get the migrationStatusResource that keeps track of the reqpro migration status */
		Resource statusResource = projectMappingsResourceModel.getResource(migrationStatusResourceUrl);

		/* update the number of packages remaining to be migrated */
		Property remainingPkgsProp = projectMappingsResourceModel.createProperty(RRS30.NS, "remainingPkgs");
		// getProperty yields null when the statement is absent, so this needs the remainingPkgs
		// triple that buildReqProMigrationStatusModel seeds; changeObject swaps the value of that
		// statement rather than adding a second value.
		statusResource.getProperty(remainingPkgsProp).changeObject(remainingPkgs);

		Property statusMsgProperty = projectMappingsResourceModel.createProperty(RRS30.NS, "currentStatusMsg");
		statusResource.getProperty(statusMsgProperty).changeObject(statusMessage);

		Property statusEntryProperty = projectMappingsResourceModel.createProperty(RRS30.NS, "currentStatus");
		// Stores the enum's getName() string, the same form addStatusEntry wrote, so the value
		// keeps one shape before and after updates.
		statusResource.getProperty(statusEntryProperty).changeObject(status.getName());

		RDFWriter writer = getUpdateWriter(projectMappingsResourceModel);
		return RDFWriterUtil.serializeModelToUTF8(writer, projectMappingsResourceModel,
				migrationStatusResourceUrl);
	}

	/* add an error entry to the migration log model. */
	public byte[] updateModelWithError(Model errorLogModl ,String logResourceUrl ,String projUrl, String resID, String pkgGuid, String errorMsg, Throwable exception, boolean fatalError) throws Exception
	{
		/* get the migration log resource */
		Resource errorLogResource = errorLogModl.getResource(logResourceUrl);
		/* update the exception */

		Property errors = errorLogModl.createProperty(RRS30.NS, "Errors");
		// Follows the Errors link from the log resource to its category node; this is null unless
		// the model came from buildReqProMigrationLogModel, and the addProperty call at the end
		// needs it.
		Resource errorsRes = errorLogResource.getPropertyResourceValue(errors);

		// Each entry is a fresh blank node, so repeated errors for the same resource ID stay as
		// separate entries instead of merging into one.
		Resource errorRes = errorLogModl.createResource();

		Property exceptionTrace = errorLogModl.createProperty(RRS30.NS, "exceptionTrace");
		if(exception != null){
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriterErrorLog = new PrintWriter(stringWriter);
			exception.printStackTrace(printWriterErrorLog);
			errorRes.addLiteral(exceptionTrace, stringWriter.toString());
		}else
		{
			// An empty trace is stored when no exception is given, so every error entry carries an
			// exceptionTrace value.
			errorRes.addLiteral(exceptionTrace, "");
		}

		Property isFatalProp = errorLogModl.createProperty(RRS30.NS, "isFatal");
		// The flag is kept as its string form, "true" or "false".
		errorRes.addLiteral(isFatalProp, Boolean.toString(fatalError));

		Property errorMsgProp = errorLogModl.createProperty(RRS30.NS, "errorMsg");
		errorRes.addLiteral(errorMsgProp, errorMsg);

		Property resourceIDProp = errorLogModl.createProperty(RRS30.NS, "resourceID");
		errorRes.addLiteral(resourceIDProp, resID);
		
		// The package GUID is optional; a null leaves this property off the entry.
		if(pkgGuid!=null){
			Property resourcePkgGuidProp = errorLogModl.createProperty(RRS30.NS, "resourcePkgGuid");
			errorRes.addLiteral(resourcePkgGuidProp, pkgGuid);
		}

		// The linking property sits in the RDF namespace and is named "ResourceId_" plus 40 hex
		// digits from hash, so entries for the same resID share one property name; hash throws
		// IllegalArgumentException for a null or empty resID.
		errorsRes.addProperty(
				errorLogModl.createProperty(XmlNamespaces.Rdf.getURL(), "ResourceId_" + hash(resID)), errorRes);

		RDFWriter writer = getUpdateWriter(errorLogModl);
		return RDFWriterUtil.serializeModelToUTF8(writer, errorLogModl,
				logResourceUrl);
	}
	


	/* add a warning entry to the migration log model. */
	public byte[] updateModelWithWarning(Model errorLogModl ,String logResourceUrl ,String projUrl, String resID, String pkgGuid, String warningMsg) throws Exception
	{
		/* get the migration log resource */
		Resource errorLogResource = errorLogModl.getResource(logResourceUrl);

		Property warnings = errorLogModl.createProperty(RRS30.NS, "Warnings");
		// Same lookup as for errors, against the Warnings node that buildReqProMigrationLogModel
		// creates; warning entries carry no trace or fatal flag.
		Resource warningsRes = errorLogResource.getPropertyResourceValue(warnings);

		Resource warningRes = errorLogModl.createResource();

		Property warningMsgProp = errorLogModl.createProperty(RRS30.NS, "warningMsg");
		warningRes.addLiteral(warningMsgProp, warningMsg);

		Property resourceIDProp = errorLogModl.createProperty(RRS30.NS, "resourceID");
		warningRes.addLiteral(resourceIDProp, resID);

		if(pkgGuid!=null){
			Property resourcePkgGuidProp = errorLogModl.createProperty(RRS30.NS, "resourcePkgGuid");
			warningRes.addLiteral(resourcePkgGuidProp, pkgGuid);
		}
		
		// Uses the same hashed property naming as errors, but hangs the entry on the Warnings
		// node.
		warningsRes.addProperty(
				errorLogModl.createProperty(XmlNamespaces.Rdf.getURL(), "ResourceId_" + hash(resID)), warningRes);

		RDFWriter writer = getUpdateWriter(errorLogModl);
		return RDFWriterUtil.serializeModelToUTF8(writer, errorLogModl,
				logResourceUrl);
	}
	
	/* add an informational entry to the migration log model. */
	public byte[] updateModelWithInformational(Model errorLogModl ,String logResourceUrl ,String projUrl, String resID, String pkgGuid, String informationalMsg) throws Exception
	{

		Resource errorLogResource = errorLogModl.getResource(logResourceUrl);

		Property informationals = errorLogModl.createProperty(RRS30.NS, "Informationals");
		// Needs the Informationals node from buildReqProMigrationLogModel; entries here hold only
		// the message, resource ID and optional package GUID.
		Resource informationalsRes = errorLogResource.getPropertyResourceValue(informationals);

		Resource informationalRes = errorLogModl.createResource();

		Property informationalMsgProp = errorLogModl.createProperty(RRS30.NS, "informationalMsg");
		informationalRes.addLiteral(informationalMsgProp, informationalMsg);

		Property resourceIDProp = errorLogModl.createProperty(RRS30.NS, "resourceID");
		informationalRes.addLiteral(resourceIDProp, resID);
		
		if(pkgGuid!=null){
			Property resourcePkgGuidProp = errorLogModl.createProperty(RRS30.NS, "resourcePkgGuid");
			informationalRes.addLiteral(resourcePkgGuidProp, pkgGuid);
		}
		
		// Attached under the hashed resID property, as with errors and warnings.
		informationalsRes.addProperty(
				errorLogModl.createProperty(XmlNamespaces.Rdf.getURL(), "ResourceId_" + hash(resID)), informationalRes);

		RDFWriter writer = getUpdateWriter(errorLogModl);
		return RDFWriterUtil.serializeModelToUTF8(writer, errorLogModl,
				logResourceUrl);
	}
	

	/* build the initial status model for the migration status. */
	public byte[] buildReqProMigrationStatusModel(String statusMessage, String migrationStatusUrl, ReqProProjectMigrationResults migrationData) throws Exception
	{
		/* create the projectMappingsResourceModel */
		Model projectMappingsResourceModel = RRS30.createModel();

		/* create a new migrationStatusResource to keep track of the reqpro migration status */
		Resource statusResource = projectMappingsResourceModel.createResource(migrationStatusUrl);

		// Types the status resource so readers can tell it apart from the log resource typed
		// ReqproMigrationLog.
		Resource reqProMigration = projectMappingsResourceModel.createResource(RRS30.getURI()+ "ReqproMigrationStatus");
		statusResource.addProperty(RDF.type, reqProMigration);

		Property projUrlProp = projectMappingsResourceModel.createProperty(RRS30.NS, "projUrl");
		// The project URL is stored as the value RelativeUriUtil.getRelativeUri gives against
		// migrationStatusUrl, the same base later passed to the serializer.
		statusResource.addProperty(projUrlProp,
				projectMappingsResourceModel.createResource(RelativeUriUtil.getRelativeUri(migrationData.getProjUrl(),migrationStatusUrl)));

		Property projNameProp = projectMappingsResourceModel.createProperty(RRS30.NS, "projName");
		// Both projName here and reqProProjName below take the request's name.
		statusResource.addLiteral(projNameProp,
				migrationData.getRequestData().getName());

		Property reqProProjNameProp = projectMappingsResourceModel.createProperty(RRS30.NS, "reqProProjName");
		statusResource.addLiteral(reqProProjNameProp,
				migrationData.getRequestData().getName());

		Property migratedByProp = projectMappingsResourceModel.createProperty(RRS30.NS, "migratedBy");
		Resource migratedUserUrl = projectMappingsResourceModel.createResource(RelativeUriUtil.getRelativeUri(migrationData.getRequestData().getMigrationUser(),migrationStatusUrl));

		statusResource.addProperty(migratedByProp,	migratedUserUrl);

		Property remainingPkgs = projectMappingsResourceModel.createProperty(RRS30.NS, "remainingPkgs");
		// Seeds remainingPkgs with the string "-1" so that updateModelWithStatus has a statement
		// to change.
		statusResource.addLiteral(remainingPkgs, "-1");

		/* link the MigrationLog resource of the entire project */
		Property errorLog = projectMappingsResourceModel.createProperty(RRS30.NS, "migrationErrorLog");
		// Links to the log resource by its URL; the log's contents live in the separate model that
		// buildReqProMigrationLogModel returns.
		Resource reqProMigrationLogRes = projectMappingsResourceModel.createResource(RelativeUriUtil.getRelativeUri(migrationData.getErrorLogUrl(), migrationStatusUrl));

		statusResource.addProperty(errorLog, reqProMigrationLogRes);

		/* add the initial status of the migration operation */
		addStatusEntry(projectMappingsResourceModel, statusResource, MigrationTasksUtil.MigrationStatus.InProgress,statusMessage);

		// addStatusEntry has just added currentStatus and currentStatusMsg, the other two
		// statements updateModelWithStatus later changes.
		RDFWriter writer = getUpdateWriter(projectMappingsResourceModel);
		return RDFWriterUtil.serializeModelToUTF8(writer, projectMappingsResourceModel,
				migrationStatusUrl);
	}

	public byte[] buildReqProMigrationLogModel(String migrationLogUrl, String projURL) throws Exception
	{
		/* create the projectMappingsResourceModel */
		Model projectMappingsResourceModel = RRS30.createModel();

		/* create a new MigrationErrorLog to keep track of exceptions that occured during migration */
		Resource statusResource = projectMappingsResourceModel.createResource(migrationLogUrl);

		Resource reqProMigrationLog = projectMappingsResourceModel.createResource(RRS30.getURI()+ "ReqproMigrationLog");
		statusResource.addProperty(RDF.type, reqProMigrationLog);

		Property projUrlProp = projectMappingsResourceModel.createProperty(RRS30.NS, "projUrl");

		statusResource.addProperty(projUrlProp,
				projectMappingsResourceModel.createResource(RelativeUriUtil.getRelativeUri(projURL,migrationLogUrl)));

		/* create a resource for the Error category */
		Property errorsResProp = projectMappingsResourceModel.createProperty(RRS30.NS, "Errors");
		// Category nodes are named resources under the RRS30 URI, not blank nodes, and the update
		// methods reach them by following these links with getPropertyResourceValue.
		Resource errorsRes = projectMappingsResourceModel.createResource(RRS30.getURI() + "Errors");

		statusResource.addProperty(errorsResProp, errorsRes);

		/* create a resource for the Warnings category */
		Property warningsResProp = projectMappingsResourceModel.createProperty(RRS30.NS, "Warnings");
		Resource warningsRes = projectMappingsResourceModel.createResource(RRS30.getURI() + "Warnings");

		statusResource.addProperty(warningsResProp, warningsRes);

		/* create a resource for the Informationals category */
		Property informationsResProp = projectMappingsResourceModel.createProperty(RRS30.NS, "Informationals");
		Resource informationsRes = projectMappingsResourceModel.createResource(RRS30.getURI() + "Informationals");

		statusResource.addProperty(informationsResProp, informationsRes);

		RDFWriter writer = getUpdateWriter(projectMappingsResourceModel);
		return RDFWriterUtil.serializeModelToUTF8(writer, projectMappingsResourceModel,
				migrationLogUrl);
	}


	// add the current status entry to the model 
	private void addStatusEntry(Model projectMappingsResourceModel, Resource statusResource, MigrationTasksUtil.MigrationStatus status,
			String statusMessage)
	{
		// Uses addLiteral, so calling this twice on one resource would leave two currentStatus
		// values; later changes go through updateModelWithStatus, which replaces the existing one.
		Property statusEntryProperty = projectMappingsResourceModel.createProperty(RRS30.NS, "currentStatus");
		statusResource.addLiteral(statusEntryProperty, status.getName());

		Property statusMsgEntryProperty = projectMappingsResourceModel.createProperty(RRS30.NS, "currentStatusMsg");
		statusResource.addLiteral(statusMsgEntryProperty, statusMessage);
	}

	private RDFWriter getUpdateWriter(Model model)
	{
		RDFWriter w = model.getWriter("RDF/XML-ABBREV");
		// With "same-document", the writer makes relative only references to the base document
		// itself, the resource URL each caller passes to the serializer.
		w.setProperty("relativeURIs", "same-document");
		return w;
	}

	private String hash(String key) {
		// Checked before hashing so that every property name built from the result has a non-empty
		// source.
		if (key == null || key.length() == 0) {
			throw new IllegalArgumentException(
					"Key must not be null or empty");
		}
		
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
			messageDigest.reset();			
	        // getBytes uses the platform default charset to turn the key into bytes.
	        byte[] hash = messageDigest.digest(key.getBytes());
	        
			StringBuffer hashString = new StringBuffer();
			for(int i=0; i<hash.length; i++) {
				// Masking with 0xFF maps the signed byte to 0-255, e.g. byte -1 becomes 255 and
				// prints "ff" instead of the sign-extended "ffffffff".
				String hex = Integer.toHexString(0xFF & hash[i]);
				if (hex.length() == 1) {
					// Single hex digits are padded, e.g. 0x0a prints "a" and is stored as "0a", so
					// each of SHA-1's 20 bytes gives two characters and the result is always 40
					// long.
					hashString.append("0" + hex);
				} else {
					hashString.append( hex );
				}
			}
			return hashString.toString();
	        
		} catch(NoSuchAlgorithmException e) {
			// SHA-1 is an algorithm every Java platform must provide, so this case is wrapped in
			// an unchecked exception instead of being declared.
			throw new IllegalStateException(e);
		}
	}	
}

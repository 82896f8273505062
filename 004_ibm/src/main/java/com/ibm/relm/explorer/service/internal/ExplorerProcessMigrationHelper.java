/*
 * Rewrites process specification and customization XML so that each permissions role gains query
 * and artifact elements operations derived from its view operation. Both entry points parse the
 * XML into a model, gather text edits into a sorted set of Replacement objects, and apply them
 * with processReplacements to the input string. Parts of the document not covered by an edit keep
 * their exact text. Every offset comes from the model parsed from the same string the edits are
 * applied to. Customizations also walk each iteration configuration through
 * migratePermissionsRecursively.
 */
package com.ibm.relm.explorer.service.internal;

import com.ibm.team.process.common.IIterationConfiguration;
import com.ibm.team.process.internal.common.model.customization.TeamCustomizationModel;
import com.ibm.team.process.internal.common.model.settings.IterationConfiguration;
import com.ibm.team.process.internal.common.model.settings.OperationPermissionsConfiguration;
import com.ibm.team.process.internal.common.model.settings.PermissionsElement;
import com.ibm.team.process.internal.common.model.settings.PermissionsRoleElement;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.model.specification.TeamConfigurationElement;
import com.ibm.team.process.internal.service.migration.AbstractProcessMigrationHelper;
import com.ibm.team.process.internal.service.migration.IProcessMigrationHelper.Replacement;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExplorerProcessMigrationHelper extends AbstractProcessMigrationHelper {

	/** Log */
	private static Log logger = LogFactory.getLog(ExplorerProcessMigrationHelper.class);

	/**
	 * Create an instance of the helper
	 */
	public ExplorerProcessMigrationHelper() {
		super();
	}

	public String migrateSpecification(String specificationXml, String originalXml) throws TeamRepositoryException {
		ProcessSpecificationModel model = createSpecificationModel(specificationXml);
		TeamConfigurationElement teamConfiguration = model.getTeamConfiguration();
		
		// A specification without a team configuration is not migrated. Instead, the parsed model
		// is re-serialized with no indent and a newline separator, and that text is returned in
		// place of the input.
		if (teamConfiguration == null) {
			logger.error("Following Specification file is corrupted, adding default empty spec.\n" + specificationXml);
			return model.toXML("", "\n");
		}

		SortedSet<Replacement> replacements = new TreeSet<Replacement>();
		
		PermissionsElement permissions = teamConfiguration.getPermissions();
		
		// The separator from getNewLine is used in every toXML call below, so generated elements
		// use the same separator.
		String newline = getNewLine(specificationXml);
		
		migratePermissions(replacements, permissions, newline);
		
		return processReplacements(specificationXml, replacements);
	}
	
	/**
	 * Follows the same flow as migrateSpecification, with no missing-configuration check, and also
	 * covers permissions nested in iteration configurations.
	 */
	public String migrateCustomization(String customizationXml, String originalXml) throws TeamRepositoryException {
		// Parse Customization XML
		TeamCustomizationModel model = createCustomizationModel(customizationXml);
		
		SortedSet<Replacement> replacements = new TreeSet<Replacement>();
		
		PermissionsElement permissions = model.getPermissions();
		
		String newline = getNewLine(customizationXml);
		
		migratePermissions(replacements, permissions, newline);
		
		migratePermissionsRecursively(replacements, model.getIterationConfigurations(), newline);
		
		return processReplacements(customizationXml, replacements);
	}

	private void migratePermissions(SortedSet<Replacement> replacements, PermissionsElement permissions, String newline) {
		
		// Customizations and iterations without a permissions block need no edits.
		if (permissions == null)
			return;
		
		for (PermissionsRoleElement role: permissions.getRoleElements()) {
			
			OperationPermissionsConfiguration queryOp = role.getOperation("com.ibm.relm.process.operations.query");
			
			if (queryOp == null) {
					
				// If Query Permissions is not defined then create Query permission 
				// by copying content from View permission and adjust some properties
				
				OperationPermissionsConfiguration viewOp = role.getOperation("com.ibm.relm.process.operations.view");
				
				if (viewOp != null) {
					
					// Removing the action changes only the in-memory view element, so it affects
					// only the XML generated here. The view element's own text is not among the
					// replacements and still contains the action.
					viewOp.removeAction("changeParameters");
					
					// Only the first occurrence of the view id in the serialized text is renamed.
					// The result is inserted at the view element's end offset, because a
					// replacement that starts and ends at the same offset adds text without
					// removing any.
					String xml = viewOp.toXML("\t", newline)
							.replaceFirst("com.ibm.relm.process.operations.view", "com.ibm.relm.process.operations.query");
					int offset = viewOp.getEndOffset();
					replacements.add(new Replacement(offset, offset, xml));
				}
			}
			else {
				// Remove the changeParameters action from the Query operation
				queryOp.removeAction("changeParameters");
				// An existing query operation is rewritten in place: its whole span, from start
				// offset to end offset, is replaced with its serialization minus changeParameters.
				replacements.add(new Replacement(queryOp.getStartOffset(), queryOp.getEndOffset(), queryOp.toXML("\t", newline)));
			}
			
			OperationPermissionsConfiguration aeOp = role.getOperation("com.ibm.relm.process.operations.ae");
			
			if (aeOp == null) {
					
				// If Artifact Elements Permissions is not defined then copy content
				// of View permission and adjust properties.
				
				OperationPermissionsConfiguration viewOp = role.getOperation("com.ibm.relm.process.operations.view");
				
				// The artifact elements copy drops create and delete in addition to
				// changeParameters. When a query copy was also made for this role, both insertions
				// use the same view element end offset.
				if (viewOp != null) {
					
					System.out.println("Migrate Views permission " + 
							"to Artifact Elements permissions");
					
					viewOp.removeAction("changeParameters");
					aeOp = (OperationPermissionsConfiguration)viewOp.createCopyWithSource(viewOp.getSource());
					aeOp.removeAction("create");
					aeOp.removeAction("delete");
					
					String xml = aeOp.toXML("\t", newline)
							.replaceFirst("com.ibm.relm.process.operations.view", "com.ibm.relm.process.operations.ae");
					int offset = viewOp.getEndOffset();
					replacements.add(new Replacement(offset, offset, xml));
				}
			}
		}
	}
	
	/**
	 * Walks the iteration tree depth-first, migrating each IterationConfiguration's permissions
	 * before its children's. Other IIterationConfiguration implementations get no permission edits
	 * but are still descended into. All edits go into the one set passed in, which is also
	 * returned.
	 */
	private SortedSet<Replacement> migratePermissionsRecursively(SortedSet<Replacement> replacements, IIterationConfiguration[] iterations, String newline) throws TeamRepositoryException {
		for (int iterationNum = 0; iterationNum < iterations.length; iterationNum++) {
			IIterationConfiguration iteration = iterations[iterationNum];
			if (iteration instanceof IterationConfiguration) {
				migratePermissions(replacements, ((IterationConfiguration) iteration).getPermissions(), newline);
			}
			IIterationConfiguration[] childIterations = iteration.getChildIterations();
			if (childIterations != null && childIterations.length > 0) {
				replacements.addAll(migratePermissionsRecursively(replacements, childIterations, newline));
			}
				
		}
		return replacements;
	}
}

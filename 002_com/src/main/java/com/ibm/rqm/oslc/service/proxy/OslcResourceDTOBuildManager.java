/*
 * Turns an RDF resource read through Jena into an OSLC DTO. buildDTO maps a type string to a
 * resource type and hands the resource to one builder per type; a type that does not resolve, or
 * that has no case of its own, gets an empty generic DTO. Each builder reads predicates from the
 * resource's own model and sets a DTO field only when the matching statement or resource value
 * exists, so absent properties leave fields at their defaults. Only the requirement builder
 * unescapes the title and parses the modified time, and only it can throw.
 */
package com.ibm.rqm.oslc.service.proxy;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rqm.oslc.IOslcConstants;
import com.ibm.rqm.oslc.common.internal.rest.dto.AutomationPlanDTO;
import com.ibm.rqm.oslc.common.internal.rest.dto.AutomationResultDTO;
import com.ibm.rqm.oslc.common.internal.rest.dto.OslcResourceDTO;
import com.ibm.rqm.oslc.common.internal.rest.dto.RestFactory;
import com.ibm.rqm.oslc.internal.util.TimeUtils;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.sql.Timestamp;
import java.text.ParseException;

import org.apache.commons.lang3.StringEscapeUtils;

public class OslcResourceDTOBuildManager implements IOslcConstants {

  /**
   * This is the only public method. It never returns null, because every path ends in a builder
   * that creates a DTO. It throws only when the requirement builder cannot parse a modified time.
   */
  public OslcResourceDTO buildDTO(final Resource resource, final String type)
      throws TeamRepositoryException {
    final OslcResourceType resourceType = OslcResourceType.resolve(type);
    // A null from resolve, such as for an unrecognized type string, must be caught before the
    // switch, because switching on a null enum throws NullPointerException. That case goes to the
    // generic builder.
    if (resourceType == null) {
      return buildGenericOslcDTO(resource);
    }

    OslcResourceDTO dto;
    switch (resourceType) {
      case REQUIREMENT: {
        dto = buildRequirementOslcDTO(resource);
        break;
      }
      case REQUIREMENT_COLLECTION: {
        dto = buildRequirementCollectionOslcDTO(resource);
        break;
      }
      case AUTOMATION_PLAN: {
        dto = buildAutomationPlanDTO(resource);
        break;
      }
      case AUTOMATION_RESULT: {
        dto = buildAutomationResultDTO(resource);
        break;
      }
      // Any other resolved type also falls back to the empty generic DTO.
      default: {
        dto = buildGenericOslcDTO(resource);
        break;
      }
    }
    return dto;
  }

  /**
   * Both factory methods are package-private and non-final. The automation builders get their
   * instances through these methods instead of calling RestFactory directly, so a subclass in this
   * package can supply other instances.
   */
  AutomationResultDTO createAutomationResultDTO() {
    return RestFactory.eINSTANCE.createAutomationResultDTO();
  }

  AutomationPlanDTO createAutomationPlanDTO() {
    return RestFactory.eINSTANCE.createAutomationPlanDTO();
  }

  /**
   * The resource argument is not read, so the result has no URI, title or any other field set.
   */
  OslcResourceDTO buildGenericOslcDTO(final Resource resource) {
    final OslcResourceDTO dto =
        RestFactory.eINSTANCE.createOslcResourceDTO();
    return dto;
  }

  /**
   * Copies the URI, verdict, state values, linked plan and request, Dublin Core text fields and
   * service provider. Resource-valued predicates store the object's URI, and in Jena a blank-node
   * object gives a null URI.
   */
  OslcResourceDTO buildAutomationResultDTO(final Resource resource) {
    final Model model = resource.getModel();
    final AutomationResultDTO dto = createAutomationResultDTO();

    dto.setUri(resource.getURI());

    final Property verdictProperty = model
        .createProperty("http://open-services.net/ns/auto#", "verdict");
    // getPropertyResourceValue returns null when no statement has a resource object, so the
    // verdict stays unset. If there are several verdicts, Jena returns an arbitrary one.
    final Resource verdictResource = resource
        .getPropertyResourceValue(verdictProperty);
    if (verdictResource != null) {
      dto.setVerdict(verdictResource.getURI());
    }
    final Property statePredicate = model.createProperty(
        "http://open-services.net/ns/auto#", "state");

    // A null object acts as a wildcard, so every state statement is collected, not just one. Two
    // state values append two URIs to the existing list, in iterator order. Each object must be a
    // resource, since Jena's getResource throws on a literal.
    StmtIterator stmt =
        model.listStatements(
            resource, statePredicate, (RDFNode) null);
    while (stmt.hasNext()) {
      final Statement statement = stmt.nextStatement();
      final Resource object = statement.getResource();
      dto.getState().add(object.getURI());
    }

    final Property reportsOnPredicate = model.createProperty(
        "http://open-services.net/ns/auto#",
        "reportsOnAutomationPlan");
    final Resource reportsOnResource = resource
        .getPropertyResourceValue(reportsOnPredicate);
    if (reportsOnResource != null) {
      dto.setReportsOnAutomationPlan(reportsOnResource.getURI());
    }

    final Property producedByPredicate = model.createProperty(
        "http://open-services.net/ns/auto#",
        "producedByAutomationRequest");
    final Resource producedByResource = resource
        .getPropertyResourceValue(producedByPredicate);
    if (producedByResource != null) {
      dto.setProducedByAutomationRequest(producedByResource.getURI());
    }

    final Property titleProperty =
        model.createProperty("http://purl.org/dc/terms/", "title");
    // getProperty returns one statement or null. getString needs a literal object and returns its
    // lexical form, so a title stored as a resource throws.
    final Statement titleStatement =
        resource.getProperty(titleProperty);
    if (titleStatement != null) {
      dto.setTitle(titleStatement.getString());
    }

    final Property descriptionProperty =
        model.createProperty(
            "http://purl.org/dc/terms/", "description");
    final Statement descriptionStatement =
        resource.getProperty(descriptionProperty);
    if (descriptionStatement != null) {
      dto.setDescription(descriptionStatement.getString());
    }

    final Property identifierProperty =
        model.createProperty(
            "http://purl.org/dc/terms/", "identifier");
    final Statement identifierStatement =
        resource.getProperty(identifierProperty);
    if (identifierStatement != null) {
      dto.setIdentifier(identifierStatement.getString());
    }
    // serviceProvider comes from the OSLC core namespace, unlike the auto# predicates above.
    final Property serviceProviderPredicate = model
        .createProperty("http://open-services.net/ns/core#", "serviceProvider");
    final Resource serviceProviderResource = resource
        .getPropertyResourceValue(serviceProviderPredicate);
    if (serviceProviderResource != null) {
      dto.setServiceProvider(serviceProviderResource.getURI());
    }
    return dto;
  }

  /**
   * Reads the same title, description, identifier and service provider as the result builder, but
   * no auto# predicates.
   */
  OslcResourceDTO buildAutomationPlanDTO(final Resource resource) {
    final Model model = resource.getModel();
    final AutomationPlanDTO dto = createAutomationPlanDTO();
    dto.setUri(resource.getURI());

    final Property titleProperty =
        model.createProperty("http://purl.org/dc/terms/", "title");
    final Statement titleStatement =
        resource.getProperty(titleProperty);
    if (titleStatement != null) {
      dto.setTitle(titleStatement.getString());
    }

    final Property descriptionProperty =
        model.createProperty(
            "http://purl.org/dc/terms/", "description");
    final Statement descriptionStatement =
        resource.getProperty(descriptionProperty);
    if (descriptionStatement != null) {
      dto.setDescription(descriptionStatement.getString());
    }

    final Property identifierProperty =
        model.createProperty(
            "http://purl.org/dc/terms/", "identifier");
    final Statement identifierStatement =
        resource.getProperty(identifierProperty);
    if (identifierStatement != null) {
      dto.setIdentifier(identifierStatement.getString());
    }
    final Property serviceProviderPredicate = model
        .createProperty("http://open-services.net/ns/core#", "serviceProvider");
    final Resource serviceProviderResource = resource
        .getPropertyResourceValue(serviceProviderPredicate);
    if (serviceProviderResource != null) {
      dto.setServiceProvider(serviceProviderResource.getURI());
    }
    return dto;
  }

  /**
   * Builds a plain OslcResourceDTO rather than a subtype. It is the only builder that sets a
   * modified time, which is why it is the only one declared to throw.
   */
  OslcResourceDTO buildRequirementOslcDTO(final Resource resource)
      throws TeamRepositoryException {
    final Model model = resource.getModel();
    final OslcResourceDTO dto = RestFactory.eINSTANCE.createOslcResourceDTO();

    dto.setUri(resource.getURI());

    final Property titleProperty =
        model.createProperty("http://purl.org/dc/terms/", "title");
    final Statement titleStatement =
        resource.getProperty(titleProperty);
    if (titleStatement != null) {
      // Only the title is unescaped. For example, "A &amp; B" becomes "A & B". The description is
      // stored as read.
      dto.setTitle(StringEscapeUtils.unescapeXml(
          titleStatement.getString()));
    }

    final Property descriptionProperty =
        model.createProperty(
            "http://purl.org/dc/terms/", "description");
    final Statement descriptionStatement =
        resource.getProperty(descriptionProperty);
    if (descriptionStatement != null) {
      dto.setDescription(descriptionStatement.getString());
    }

    final Property identifierProperty =
        model.createProperty(
            "http://purl.org/dc/terms/", "identifier");
    final Statement identifierStatement =
        resource.getProperty(identifierProperty);
    if (identifierStatement != null) {
      dto.setIdentifier(identifierStatement.getString());
    }
    
    // The modified literal's text goes to TimeUtils.parseTime. A ParseException is rethrown as
    // TeamRepositoryException, so buildDTO yields no DTO at all rather than one without a time. A
    // missing modified statement leaves the field unset with no error.
    final Property modifiedProperty =
    		model.createProperty("http://purl.org/dc/terms/", "modified");
    final Statement modifiedStatement = resource.getProperty(modifiedProperty);
    if (modifiedStatement != null) {
        try {
            Timestamp ts = TimeUtils.parseTime(modifiedStatement.getString());
            dto.setModified(ts);
        } catch (ParseException e) {
            throw new TeamRepositoryException("Failed to pass remote requirement's last modified time.");
        }
    }

    final Property serviceProviderPredicate = model
        .createProperty("http://open-services.net/ns/core#", "serviceProvider");
    final Resource serviceProviderResource = resource
        .getPropertyResourceValue(serviceProviderPredicate);
    if (serviceProviderResource != null) {
      dto.setServiceProvider(serviceProviderResource.getURI());
    }
    return dto;
  }

  /**
   * Reads the same four fields as the requirement builder, but keeps the title as read and ignores
   * the modified time, so it never throws.
   */
  OslcResourceDTO buildRequirementCollectionOslcDTO(final Resource resource) {
    final Model model = resource.getModel();
    final OslcResourceDTO dto = RestFactory.eINSTANCE.createOslcResourceDTO();

    dto.setUri(resource.getURI());

    final Property titleProperty =
        model.createProperty("http://purl.org/dc/terms/", "title");
    final Statement titleStatement =
        resource.getProperty(titleProperty);
    if (titleStatement != null) {
      dto.setTitle(titleStatement.getString());
    }

    final Property descriptionProperty =
        model.createProperty(
            "http://purl.org/dc/terms/", "description");
    final Statement descriptionStatement =
        resource.getProperty(descriptionProperty);
    if (descriptionStatement != null) {
      dto.setDescription(descriptionStatement.getString());
    }

    final Property identifierProperty =
        model.createProperty(
            "http://purl.org/dc/terms/", "identifier");
    final Statement identifierStatement =
        resource.getProperty(identifierProperty);
    if (identifierStatement != null) {
      dto.setIdentifier(identifierStatement.getString());
    }
    final Property serviceProviderPredicate = model
        .createProperty("http://open-services.net/ns/core#", "serviceProvider");
    final Resource serviceProviderResource = resource
        .getPropertyResourceValue(serviceProviderPredicate);
    if (serviceProviderResource != null) {
      dto.setServiceProvider(serviceProviderResource.getURI());
    }
    return dto;
  }

}

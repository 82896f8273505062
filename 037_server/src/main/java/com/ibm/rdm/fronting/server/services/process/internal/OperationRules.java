/*
 * Builds a fixed table of operations and publishes it as lookups and XML texts. Each operation has
 * one action named "modify", and each action holds service rules made of a service alias, an HTTP
 * method name and an optional tag Scope. getOperations rebuilds that table from the front-side URL
 * in the context's IConfig, and the two getOperationUrl overloads, getOperationsAsString and
 * getProcessOperationDeclarations all read from it. The process-security texts and the category
 * list use the OperationInfo and OperationCategory enums directly instead of the table. Nothing is
 * kept between calls, so each method can be called on its own in any order.
 */
package com.ibm.rdm.fronting.server.services.process.internal;

import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.process.Operation;
import com.ibm.rdm.fronting.server.common.process.Operation.Action;
import com.ibm.rdm.fronting.server.common.process.Operation.OperationCategory;
import com.ibm.rdm.fronting.server.common.process.Operation.OperationInfo;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.util.XMLDocumentBuilderUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.http.util.HttpConstants.HttpMethod;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds only static methods and no fields; every result is computed from the execution context
 * passed in.
 */
public class OperationRules {
	
	/**
	 * Returns a new array on each call, built in a fixed order; that order decides which operation
	 * the alias/method/scope lookup returns when two rules overlap.
	 */
	@SuppressWarnings("deprecation")
	public static Operation[] getOperations(IInternalHttpServiceExecutionContext executionContext) {
		IConfig config = executionContext.getService(IConfig.class);

		// The base ends with "/", so each operation URL is the front-side URL, "/", the operations
		// alias, "/" and then the OperationInfo id.
		String OPERATION_BASE = 
		    config.getRDMFrontSideURL() + "/" + RRCConstants.Service.Operations.getName()+ "/";

		String ALIAS_OPERATIONS = RRCConstants.Service.Operations.getName();
		
	    // Several entries have an empty rule array. They still appear in every serialized form but
	    // can never be found by the alias/method/scope lookup. The approval rules use the reviews
	    // alias plus "/results", which is a different string from the plain reviews alias when
	    // compared with equals.
	    final Operation[] operations = {
		   
	    	new Operation(Operation.OperationInfo.ModifyProjectTemplate,
	    			OPERATION_BASE+Operation.OperationInfo.ModifyProjectTemplate.getId(),
	    			new Operation.Action[] {new Operation.Action("modify", new Operation.ServiceRule[]{
					  	new Operation.ServiceRule(RRCConstants.Service.ProjectTemplates.getName(), HttpMethod.POST.name())
	                    })
	    			}),
			new Operation(Operation.OperationInfo.ModifyTemplate,
			        OPERATION_BASE+Operation.OperationInfo.ModifyTemplate.getId(),
			        new Operation.Action[] {new Operation.Action("modify", new Operation.ServiceRule[]{
				        new Operation.ServiceRule(RRCConstants.Service.Templates.getName(), HttpMethod.PUT.name()),
					  	new Operation.ServiceRule(RRCConstants.Service.Templates.getName(), HttpMethod.DELETE.name())
                        })
			        }),
	        new Operation(Operation.OperationInfo.ModifyReqProIntegration,
	                OPERATION_BASE+Operation.OperationInfo.ModifyReqProIntegration.getId(),
	                new Operation.Action[] {new Operation.Action("modify", new Operation.ServiceRule[]{
		                })
	                }),
		    new Operation(Operation.OperationInfo.ModifyDOORSIntegration,
	                OPERATION_BASE+Operation.OperationInfo.ModifyDOORSIntegration.getId(),
	                new Operation.Action[] {new Operation.Action("modify", new Operation.ServiceRule[]{
		                })
	                }),
		    new Operation(Operation.OperationInfo.ModifyResource,
	                OPERATION_BASE+Operation.OperationInfo.ModifyResource.getId(),
	                new Operation.Action[] {new Operation.Action("modify", new Operation.ServiceRule[]{
		                new Operation.ServiceRule(RRCConstants.Service.Templates.getName(), HttpMethod.POST.name()),
                        new Operation.ServiceRule(RRCConstants.Service.Resources.getName(), HttpMethod.POST.name()),
                        new Operation.ServiceRule(RRCConstants.Service.Resources.getName(), HttpMethod.PUT.name()),
                        new Operation.ServiceRule(RRCConstants.Service.Resources.getName(), HttpMethod.DELETE.name()),
                        new Operation.ServiceRule(RRCConstants.Service.WrappedResources.getName(), HttpMethod.POST.name()),
                        new Operation.ServiceRule(RRCConstants.Service.WrappedResources.getName(), HttpMethod.PUT.name()),
                        new Operation.ServiceRule(RRCConstants.Service.WrappedResources.getName(), HttpMethod.DELETE.name()),
                        new Operation.ServiceRule(RRCConstants.Service.Folders.getName(), HttpMethod.POST.name()),
                        new Operation.ServiceRule(RRCConstants.Service.Folders.getName(), HttpMethod.PUT.name()),
                        new Operation.ServiceRule(RRCConstants.Service.Folders.getName(), HttpMethod.DELETE.name()),
                      	new Operation.ServiceRule(RRCConstants.Service.Tags.getName(), HttpMethod.POST.name(),Scope.PUBLIC),
                      	new Operation.ServiceRule(RRCConstants.Service.Tags.getName(), HttpMethod.PUT.name(),Scope.PUBLIC),
                      	new Operation.ServiceRule(RRCConstants.Service.Tags.getName(), HttpMethod.DELETE.name(),Scope.PUBLIC)
		                })
	 	        }),
	 	   new Operation(Operation.OperationInfo.SaveRRCxResource,
                       OPERATION_BASE+Operation.OperationInfo.SaveRRCxResource.getId(),
                       new Operation.Action[] {new Operation.Action("modify", new Operation.ServiceRule[]{
                             })
                       }),
        new Operation(Operation.OperationInfo.MigrateReqProData,
                OPERATION_BASE+Operation.OperationInfo.MigrateReqProData.getId(),
                new Operation.Action[] {new Operation.Action("modify", new Operation.ServiceRule[]{
                      })
                }),
		 	    
        new Operation(Operation.OperationInfo.ModifyType,
                OPERATION_BASE+Operation.OperationInfo.ModifyType.getId(),
                new Operation.Action[] {new Operation.Action("modify", new Operation.ServiceRule[]{
	                new Operation.ServiceRule(RRCConstants.Service.Types.getName(), HttpMethod.POST.name()),
	                new Operation.ServiceRule(RRCConstants.Service.Types.getName(), HttpMethod.PUT.name()),
	                new Operation.ServiceRule(RRCConstants.Service.Types.getName(), HttpMethod.DELETE.name())
                    
	                })
 	        }),
 	     new Operation(Operation.OperationInfo.ModifyPrivateTag,
                OPERATION_BASE+Operation.OperationInfo.ModifyPrivateTag.getId(),
                new Operation.Action[] {new Operation.Action("modify", new Operation.ServiceRule[]{
	                new Operation.ServiceRule(RRCConstants.Service.Tags.getName(), HttpMethod.POST.name(),Scope.PRIVATE),
	                new Operation.ServiceRule(RRCConstants.Service.Tags.getName(), HttpMethod.PUT.name(),Scope.PRIVATE),
	                new Operation.ServiceRule(RRCConstants.Service.Tags.getName(), HttpMethod.DELETE.name(),Scope.PRIVATE)
                    
	           })
       }),
        new Operation(Operation.OperationInfo.ModifyPrivateQuery,
                OPERATION_BASE+Operation.OperationInfo.ModifyPrivateQuery.getId(),
                new Operation.Action[] {new Operation.Action("modify", new Operation.ServiceRule[]{
               	 new Operation.ServiceRule(RRCConstants.Service.Views.getName(), HttpMethod.POST.name(),Scope.PRIVATE),
                 new Operation.ServiceRule(RRCConstants.Service.Views.getName(), HttpMethod.PUT.name(),Scope.PRIVATE),
                 new Operation.ServiceRule(RRCConstants.Service.Views.getName(), HttpMethod.DELETE.name(),Scope.PRIVATE)
               		})
               }),
           
 	    
            new Operation(Operation.OperationInfo.ModifyReview,
                    OPERATION_BASE+Operation.OperationInfo.ModifyReview.getId(),
                    new Operation.Action[] {new Operation.Action("modify", new Operation.ServiceRule[]{
                          new Operation.ServiceRule(RRCConstants.Service.Reviews.getName(), HttpMethod.POST.name()),
                          new Operation.ServiceRule(RRCConstants.Service.Reviews.getName(), HttpMethod.PUT.name()),
                         new Operation.ServiceRule(RRCConstants.Service.Reviews.getName(), HttpMethod.DELETE.name())
                    }
 	        	)    
 	        }),
            new Operation(Operation.OperationInfo.ModifyReviewApproval,
                    OPERATION_BASE+Operation.OperationInfo.ModifyReviewApproval.getId(),
                    new Operation.Action[] {new Operation.Action("modify", new Operation.ServiceRule[]{
                              new Operation.ServiceRule(RRCConstants.Service.Reviews.getName() + "/" + "results", HttpMethod.POST.name()),
                              new Operation.ServiceRule(RRCConstants.Service.Reviews.getName() + "/" + "results", HttpMethod.PUT.name()),
                              new Operation.ServiceRule(RRCConstants.Service.Reviews.getName() + "/" + "results", HttpMethod.DELETE.name())
                    }
     	        	)    
     	        }),
             new Operation(Operation.OperationInfo.ModifyAnyReview,
                     OPERATION_BASE+Operation.OperationInfo.ModifyAnyReview.getId(),
                     new Operation.Action[] {new Operation.Action("modify", new Operation.ServiceRule[]{
                     }
 	        	)    
 	        }),	    
 	    
 	   new Operation(Operation.OperationInfo.ModifyComment,
               OPERATION_BASE+Operation.OperationInfo.ModifyComment.getId(),
               new Operation.Action[] {new Operation.Action("modify", new Operation.ServiceRule[]{
                     new Operation.ServiceRule(RRCConstants.Service.Comments.getName(), HttpMethod.POST.name()),
                     new Operation.ServiceRule(RRCConstants.Service.Comments.getName(), HttpMethod.PUT.name()),
                     new Operation.ServiceRule(RRCConstants.Service.Comments.getName(), HttpMethod.DELETE.name()),
                               }
            	)    
            }),
	    
 	  new Operation(Operation.OperationInfo.CreateProjectSnapshot,
	                OPERATION_BASE+Operation.OperationInfo.CreateProjectSnapshot.getId(),
	                new Operation.Action[] {new Operation.Action("modify", new Operation.ServiceRule[]{
		                  new Operation.ServiceRule(RRCConstants.Service.Baselines.getName(), HttpMethod.POST.name()),
		                  new Operation.ServiceRule(RRCConstants.Service.Baselines.getName(), HttpMethod.DELETE.name()),
	                }
	        	)    
	        }),
 	 
 	   new Operation(Operation.OperationInfo.SaveCLMLink,
	                OPERATION_BASE+Operation.OperationInfo.SaveCLMLink.getId(),
	                new Operation.Action[] {new Operation.Action("modify", new Operation.ServiceRule[]{
		                  new Operation.ServiceRule(RRCConstants.Service.Links.getName(), HttpMethod.POST.name()),
		                  new Operation.ServiceRule(RRCConstants.Service.Links.getName(), HttpMethod.PUT.name()),
		                  new Operation.ServiceRule(RRCConstants.Service.Links.getName(), HttpMethod.DELETE.name()),
		                }
		    	)    
		    })
 	    
	};
	// The array is rebuilt on every call, so callers that look up often pay for the whole
	// construction each time.
	return operations;
	
	}	
	
	/**
	 * Returns the URL of an operation that contains the specified alias, method, and scope within one of its service rules
	 * 
	 * @param scope null is used to indicate that scope does not need to match
	 */
	public static String getOperationUrl(IInternalHttpServiceExecutionContext executionContext, String alias, String method, Scope scope) {
		// Scans operations, then actions, then rules in declaration order and returns on the first
		// hit. For example, the Tags alias with POST and scope null stops at ModifyResource's
		// PUBLIC rule, before ModifyPrivateTag is reached.
		Operation[] operations = getOperations( executionContext);
		for(Operation operation : operations) {
			for(Operation.Action action : operation.getActions()) {
				for(Operation.ServiceRule serviceRule : action.getServiceRules()) {
					// Alias and method are matched with exact, case-sensitive equals. A null scope
					// argument matches any rule scope. A non-null scope never matches a rule whose
					// scope is null, because scope.equals(null) is false. For example, Tags with
					// POST and PRIVATE reaches ModifyPrivateTag, since the earlier ModifyResource
					// Tags rules are PUBLIC.
					if(serviceRule.getAlias().equals(alias) && serviceRule.getMethod().equals(method)
					&& (scope == null || scope.equals(serviceRule.getScope()) )) {
						return operation.getUrl();
					}
				}
			}
		}
		// Returned when no rule matches, for example the Templates alias with GET, since no rule
		// in the table uses GET.
		return null;
	}
	
	
	/**
	 * Finds an operation by its OperationInfo id instead of by a service rule, and fails loudly
	 * rather than returning null.
	 */
	public static String getOperationUrl(IInternalHttpServiceExecutionContext executionContext, OperationInfo operationInfo) {
		
		// Both arguments are checked before the table is built, so a null argument never reaches
		// getService or getId.
		if (executionContext == null) {
			throw new NullArgumentException("context");
		}
		if (operationInfo == null) {
			throw new NullArgumentException("operationInfo");
		}
		
		Operation[] operations = getOperations(executionContext);
		
		Operation matchingOperation = null;
		// Compares the id of each built operation with the enum's id and keeps the first match.
		for (Operation operation : operations) {
			if (operation.getId().equals(operationInfo.getId())) {
				matchingOperation = operation;
				break;
			}
		}
		// Thrown as an unchecked exception when the enum value has no entry in getOperations, so
		// every OperationInfo passed here must also be listed in the table.
		if (matchingOperation == null) {
			throw new RuntimeException("No Operation exists with ID=" + operationInfo.getId() + ".");
		}
		return matchingOperation.getUrl();
		
	}
	
	@SuppressWarnings("deprecation")
	public static String getOperationsAsString(final IInternalHttpServiceExecutionContext executionContext) {
		// The builder is borrowed from XMLDocumentBuilderUtil and handed back in the finally
		// block, even when the transform fails.
		DocumentBuilder db = XMLDocumentBuilderUtil.getDocumentBuilder();
		StringWriter writer = new StringWriter();
		Result res = new StreamResult(writer);
		Transformer xformer = null;
		try {

			Document doc = db.newDocument();
			
			// Only the root element gets a namespace; the operation, action and serviceRule
			// children are created with createElement and carry none.
			Element documentElem = doc.createElementNS(XmlNamespaces.RRMBase.getURL(),"operations");
			
			Operation[] operations = getOperations(executionContext);
			for(Operation operation : operations) {
				// Produces one operation element per table entry with name and url attributes,
				// then nests an action element per action and a serviceRule element per rule.
				Element operElem = doc.createElement("operation");
				operElem.setAttribute("name", operation.getName());
				operElem.setAttribute("url", operation.getUrl());
				for(Operation.Action action : operation.getActions()) {
					Element actionElem = doc.createElement("action");
					actionElem.setAttribute("name", action.getId());
					for(Operation.ServiceRule serviceRule : action.getServiceRules()) {
						Element serviceRuleElem = doc.createElement("serviceRule");
						serviceRuleElem.setAttribute("alias", serviceRule.getAlias());
						serviceRuleElem.setAttribute("method", serviceRule.getMethod());
						Scope scope = serviceRule.getScope();
						// The scope attribute is written only when the rule has a scope, using the
						// enum constant name such as PUBLIC or PRIVATE.
						if(scope != null) {
							serviceRuleElem.setAttribute("scope", scope.name());
						}
						actionElem.appendChild(serviceRuleElem);
					}
					operElem.appendChild(actionElem);
				}
				documentElem.appendChild(operElem);
			}
			
			// The source is the root element rather than the Document, and the element is never
			// appended to the document.
			Source source = new DOMSource(documentElem);
			
			// A new Transformer is created on each call with default output settings.
			xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(source, res);

		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} finally {
		    XMLDocumentBuilderUtil.returnDocumentBuilder(db);
		}

		// The writer is filled only by the transform, so this is the serialized operations tree
		// when the transform succeeds.
		return  writer.toString();

	}
	
	
	/**
	 * Returns a short fixed XML text that points to the process-security operations list. Its URL
	 * is the front-side URL followed by the process-security alias and the operations alias.
	 */
	public static String getProcessSecurityOperationsUrls(IInternalHttpServiceExecutionContext executionContext) {
		IConfig config = executionContext.getService(IConfig.class);
		
		// The alias joins the two service names with "/", giving a path one level deeper than the
		// plain operations base used by getOperations.
		String alias = RRCConstants.Service.ProcessSecurity.getName()
				+ "/" + RRCConstants.Service.Operations.getName();
		
		String OPERATIONS_BASE = 
		    config.getRDMFrontSideURL() + "/" + alias;
		
		StringBuffer returnStr = new StringBuffer();
   	    // The XML is assembled as a string with the namespace declared on the root, and the URL is
   	    // inserted as it is, without escaping.
   	    returnStr.append("<jp06:process-security xmlns:jp06=\"http://galbenia.net/xmlns/prod/jazz/process/0.6/\">\n");
	    returnStr.append(" <jp06:operations-url>\n");
	    returnStr.append(OPERATIONS_BASE);
        returnStr.append(" </jp06:operations-url>\n");
   	    returnStr.append("</jp06:process-security>");
   	    return returnStr.toString();
         
		
	}
	
	
	/**
	 * Lists a report URL for every OperationInfo constant. It covers each enum value whether or
	 * not getOperations has an entry for it.
	 */
	public static String getProcessSecurityOperations(IInternalHttpServiceExecutionContext executionContext) {
    	IConfig config = executionContext.getService(IConfig.class);
    			
    	String alias = RRCConstants.Service.ProcessSecurity.getName()
    			+ "/" + RRCConstants.Service.Operations.getName()+ "/" ;
    	
    	// This base ends with "/", so each report URL is the base, the operation id, and then
    	// "/report".
    	String OPERATION_BASE = 
    	    config.getRDMFrontSideURL() + "/" + alias;
    	
    	
    	
		StringBuffer returnStr = new StringBuffer();
   	    returnStr.append("<jp06:operations xmlns:jp06=\"http://galbenia.net/xmlns/prod/jazz/process/0.6/\">\n");
   		
   	  
   		
   		// Walks the enum in declaration order and writes one operation element with its
   		// operationId attribute and report URL per constant.
   		for (final OperationInfo operationInfo: OperationInfo.values()){
   			returnStr.append(" <jp06:operation jp06:operationId=\"");
   			returnStr.append(operationInfo.getId());
   			returnStr.append("\">\n");
   			returnStr.append("  <jp06:operation-report-url>");
   			returnStr.append(OPERATION_BASE);
   			returnStr.append(operationInfo.getId());
   			returnStr.append("/report");
   			returnStr.append("</jp06:operation-report-url>\n");
   			returnStr.append(" </jp06:operation>\n");
   		}
   		
   		
   		
   		returnStr.append("</jp06:operations>");
		
   		return returnStr.toString();
   		
	}
	
	/**
	 * Describes each operation from getOperations as a project-type declaration with its id,
	 * display name, category id, description and actions.
	 */
	public static String getProcessOperationDeclarations(IInternalHttpServiceExecutionContext context) {
		 StringBuffer returnStr = new StringBuffer();
		 returnStr.append( "<jp06:operation-declarations xmlns:jp06=\"http://galbenia.net/xmlns/prod/jazz/process/0.6/\">\n");
		 
		 for (Operation operation: getOperations(context)) {
			 Action[] actions = operation.getActions();
			 returnStr.append("<jp06:operation-declaration jp06:id=\"");
			 returnStr.append(operation.getId());
			 returnStr.append("\"\n");
			 returnStr.append("   jp06:name=\"");
			 returnStr.append(operation.getDisplayName());
			 returnStr.append("\" jp06:categoryId=\"");
			 returnStr.append(operation.getOperationCategory().getId());
			 returnStr.append("\"  jp06:type=\"project\">\n");
			 
			 returnStr.append("<jp06:description>\n");
		     // Only the description goes through escapeXml here; the id, display name and category
		     // id are appended as they are.
		     returnStr.append(StringEscapeUtils.escapeXml(operation.getDescription()));  //return escaped xml
			 returnStr.append("\n");
			 returnStr.append("</jp06:description>\n");
			 returnStr.append("<jp06:actions>\n");
			 for (Action action :actions) {
				 returnStr.append("<jp06:action jp06:id=\"");
				 // The action id is the operation id, "#" and the action id, for example the
				 // ModifyType id followed by "#modify".
				 returnStr.append(operation.getId());
				 returnStr.append("#");
				 returnStr.append(action.getId());
				 returnStr.append("\" jp06:name=\"");
				 // NLS.bind with an empty argument array gives the message text unchanged. Every
				 // action therefore gets the same localized "modify" name and description,
				 // whatever its id.
				 returnStr.append(NLS.bind(CommonMessages.Process_Operation_Action_Modify_Name, new Object[0]));
				 returnStr.append("\">\n");
				 returnStr.append("<jp06:description>");
				 returnStr.append(NLS.bind(CommonMessages.Process_Operation_Action_Modify_Description, new Object[0]));
				 returnStr.append("</jp06:description>\n");
				 returnStr.append("</jp06:action>");
			 }
			 returnStr.append("</jp06:actions>\n");
			 returnStr.append("</jp06:operation-declaration>\n");
		 }
		 returnStr.append( "</jp06:operation-declarations>\n");
		 return returnStr.toString();
	
	}
	
	/**
	 * Emits one category element per OperationCategory constant, in enum order, without consulting
	 * the operations table.
	 */
	public static String getProcessOperationCategories(IInternalHttpServiceExecutionContext context) {
		StringBuffer returnStr = new StringBuffer();
		returnStr.append("<jp06:operation-categories xmlns:jp06=\"http://galbenia.net/xmlns/prod/jazz/process/0.6/\">\n");
		for (OperationCategory category: OperationCategory.values()) {
			returnStr.append("<jp06:operation-category jp06:id=\"");
			returnStr.append(category.getId());
			returnStr.append("\" jp06:name=\"");
			// The category name is the enum constant name, not a localized label, while the
			// description is escaped for XML.
			returnStr.append(category.name());
			returnStr.append("\">\n");
			returnStr.append("<jp06:description>\n");		
			returnStr.append(StringEscapeUtils.escapeXml(category.getDescription()));  //return escaped xml
		    returnStr.append("\n");
			returnStr.append("</jp06:description>\n");
			returnStr.append("</jp06:operation-category>\n");
		}
		returnStr.append("</jp06:operation-categories>\n");
		return returnStr.toString();
		
	}
}

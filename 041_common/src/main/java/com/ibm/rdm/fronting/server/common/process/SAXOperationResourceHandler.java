/*
 * Builds Operation objects from an XML document of nested operations, operation, action and
 * serviceRule elements. Start tags open fresh lists and capture attributes, and end tags assemble
 * the finished objects bottom-up into the enclosing list. A serviceRule must sit inside an action
 * and an action inside an operation, because the list they are added to is created only when the
 * enclosing start tag is seen. Results build up across the whole parse in operations.
 */
package com.ibm.rdm.fronting.server.common.process;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.ibm.rdm.fronting.server.common.process.Operation.Action;
import com.ibm.rdm.fronting.server.common.process.Operation.OperationInfo;
import com.ibm.rdm.fronting.server.common.process.Operation.ServiceRule;

public class SAXOperationResourceHandler extends DefaultHandler{

   boolean inOperations;
   boolean inOperation;
   boolean inAction;
   boolean inServiceRule;
   
   boolean inName;
   boolean inAlias;
   boolean inMethod;
   boolean inUrl;
   
   /**
    * These hold attributes of the innermost open element until its end tag builds the object; a
    * nested element of the same kind would overwrite them.
    */
   private String   currentOperationName = null;
   private String   currentOperationUrl  = null;
   private String   currentActionName    = null;
   private String   currentAlias         = null;
   private String   currentMethod        = null;
   
   private List<Operation>      operations        = new ArrayList<Operation>();
   private List<Action>                currentActions    = null;
   private List<ServiceRule>   currentServiceRules = null;
   
   public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
   {                         
      // Elements are matched on the qualified-name argument, so a prefixed tag such as x:operation
      // matches none of the branches.
      if ("operations".equals (name))
      {
         inOperations = true;
      }
      else if ("operation".equals(name)){
         // A fresh action list per operation keeps actions from one operation out of the next.
         currentActions  = new ArrayList<Action>();
         inOperation = true;
         currentOperationName = attributes.getValue("name");
         currentOperationUrl  = attributes.getValue("url");         
      } 
      else if ("action".equals(name)){
         currentServiceRules = new ArrayList<ServiceRule>();
         inAction    = true;
         currentActionName = attributes.getValue("name");
      } 
      else if("serviceRule".equals(name)){
         inServiceRule = true;
         currentAlias = attributes.getValue("alias");
         currentMethod  = attributes.getValue("method");
      }
   }

   
   public void endElement(String uri, String localName, String name)
   {
      if ("operations".equals(name))
         inOperations = false;
      else if ("operation".equals(name))
      {
         // The name attribute is looked up as an enum constant name; a name matching no constant
         // gives a null OperationInfo.
         OperationInfo operationInfo = OperationInfo.findByLiteral(currentOperationName);
         Operation operation = new Operation(operationInfo, currentOperationUrl, currentActions.toArray(new Action[0])); 
         operations.add(operation);
         inOperation = false;
      }
      else if("action".equals(name)){
         Action action = new Action(currentActionName, currentServiceRules.toArray(new ServiceRule[0]));
         currentActions.add(action);
         inAction = false;
      }
      else if("serviceRule".equals(name)){
         // Rules are built with the two-argument constructor, so parsed rules carry no Scope.
         ServiceRule serviceRule = new ServiceRule(currentAlias, currentMethod);
         currentServiceRules.add(serviceRule);
         inServiceRule = false;
      }
   }

   /**
    * Returns a new array on each call, containing every operation parsed so far by this handler.
    */
   public Operation[] getParsedOpeations(){
      return operations.toArray(new Operation[0]);
   }

}

/*
 * Pairs an attribute with one string value; both fields are final and set only by the constructor,
 * so a pairing never changes after creation.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

public class RqAttributeValue {

   private final String value;
   private final RqAttribute attribute;
   
   public RqAttributeValue(RqAttribute attribute, String value) {
       this.attribute = attribute;
       this.value = value;
   }
   
   public RqAttribute getAttribute() {
       return attribute;
   }
   
   public String getValue() {
       return value;
   }
}

/*
 * Shares one SpellCheckService per EditModel among its users, counting references so the service
 * is created on the first checkOut and disposed when the last holder checks it back in. Each
 * checkOut has to be paired with a checkIn, made either by model or by service, and the service's
 * getEditModel supplies the key. One lazily created instance is reached through getInstance, and
 * createService is the hook subclasses can override to build the service.
 */
package com.ibm.rdm.ui.richtext.spelling;

import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.ui.gef.editmodel.EditModel;

import java.util.HashMap;
import java.util.Map;

public class SpellCheckServiceManager {
   
   /**
    * Pairs a service with its number of outstanding checkouts; the count starts at zero and
    * checkOut raises it right after creating the wrapper.
    */
   private static class ServiceWrapper {
      
      private int referenceCount;
      private SpellCheckService service;
      
      public ServiceWrapper(SpellCheckService service) {
         super();
         this.service = service;
      }
      
      public void decrementCount() {
         referenceCount--;
      }
      
      public int getCount() {
         return referenceCount;
      }
      
      public SpellCheckService getService() {
         return service;
      }
      
      public void incrementCount() {
         referenceCount++;
      }
   }
   
   private static SpellCheckServiceManager INSTANCE;
   
   private Map<EditModel, ServiceWrapper> map = new HashMap<EditModel, ServiceWrapper>();
   
   protected SpellCheckServiceManager() {
   }
   
   public void checkIn(EditModel editModel) {
      if (editModel == null)
         throw new IllegalArgumentException();
      ServiceWrapper wrapper;
      wrapper = map.get(editModel);
      wrapper.decrementCount();
      // Example: two checkouts give a count of 2; the first checkIn leaves 1 and keeps the
      // service, and the second reaches 0, disposes it and removes the entry, so a later checkOut
      // builds a fresh service.
      if (wrapper.getCount() == 0) {
         wrapper.getService().dispose();
         map.remove(editModel);
      }
   }
   
   public void checkIn(SpellCheckService service) {
      checkIn(service.getEditModel());
   }
   
   /**
    * The body is used only when no service exists yet for the model; later checkouts get the
    * existing service whatever body they pass.
    */
   public SpellCheckService checkOut(EditModel model, Body body) {
      if (model == null)
         throw new IllegalArgumentException();
      ServiceWrapper wrapper;
      wrapper = map.get(model);
      if (wrapper == null) {
         wrapper = new ServiceWrapper(createService(model, body));
         map.put(model, wrapper);
      }
      wrapper.incrementCount();
      return wrapper.getService();
   }
   
   protected SpellCheckService createService(EditModel model, Body body) {
      return new SpellCheckService(model, body);
   }
   
   public static SpellCheckServiceManager getInstance() {
      if (INSTANCE == null)
         INSTANCE = new SpellCheckServiceManager();
      return INSTANCE;
   }
   
}

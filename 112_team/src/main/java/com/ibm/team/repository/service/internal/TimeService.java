/*
 * Gives a current time in milliseconds that does not go backwards across the servers sharing one
 * distributed map. The service keeps the latest time it has handed out under one key in that map,
 * and each call compares the local clock with that stored value. Only activate sets up the map, so
 * time calls need the service to be active.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.distributed.LongValueSerializer;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.internal.nls.Messages;

import java.sql.Timestamp;

public class TimeService extends AbstractService implements ITimeService
{
   
   private static final String KEY = "lastTime";

   private IDistributedOperationService.IDistributedMap<String, Long> distributedMap;

   @Override
   protected void activate()
   {
      super.activate();
      IDistributedOperationService service = getService(IDistributedOperationService.class);
      try
      {
         // The map is named after this class so every node reaches the same entry; a lookup
         // failure becomes a RuntimeException and aborts activation.
         distributedMap = service.getStringKeyedMap(TimeService.class.getName(), new LongValueSerializer());
      }
      catch (TeamRepositoryException e)
      {
         throw new RuntimeException(e);
      }
   }
   
   @Override
   protected void deactivate()
   {
      distributedMap = null;
      super.deactivate();
   }

   public long getCurrentTimeMillis() throws TeamRepositoryException
   {
      try
      {
         // Retries only when another node changed the stored time between this read and the
         // conditional write.
         while (true)
         {
            long localTimeMillis = System.currentTimeMillis();
            Long lastDistributedTime = distributedMap.get(KEY);
            
            if (lastDistributedTime != null)
            {
               long lastDistributedTimeMillis = lastDistributedTime;
               if (localTimeMillis == lastDistributedTimeMillis)
               {
                  return localTimeMillis;
               }
               
               // With a local clock of 1000 and a stored 1005, the stored 1005 is returned
               // unchanged, so callers can receive equal values.
               if (localTimeMillis < lastDistributedTimeMillis)
               {
                  return lastDistributedTimeMillis;
               }
               
               // The replace succeeds only if the entry still holds the value read above, which
               // stops an older time from overwriting a newer one.
               if (!distributedMap.replace(KEY, lastDistributedTime, localTimeMillis))
                  continue;
               
               return localTimeMillis;
            }
            
            // A null result means this call created the entry; otherwise another node wrote it
            // first and the loop reads it again.
            if (distributedMap.putIfAbsent(KEY, localTimeMillis) == null)
               return localTimeMillis;
         }
      }
      catch (Exception e)
      {
         throw new TeamRepositoryException(Messages.getClientString("TimeService_ErrorSynchronzingTime"), e);
      }
   }

   public Timestamp getCurrentTimestamp() throws TeamRepositoryException
   {
      long currentTime = getCurrentTimeMillis();
      return new Timestamp(currentTime);
   }
}

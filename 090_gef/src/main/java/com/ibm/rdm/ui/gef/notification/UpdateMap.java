/*
 * Holds pending updates in a HashMap keyed by a Key that pairs an update's runtime class with its
 * target object.
 */
package com.ibm.rdm.ui.gef.notification;

import com.ibm.rdm.core.util.Pair;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class UpdateMap
{
  Map<Key, Update> map = new HashMap<Key, Update>();
  
  public void clear()
  {
    map.clear();
  }
  
  @SuppressWarnings("unchecked")
  public <T extends Update> T getUpdate(Class<T> type, Object target)
  {
    return (T) map.get(new Key(type, target));
  }
  
  public Collection<Update> getUpdates()
  {
    // The live values view of the map; copy it before clearing the map.
    return map.values();
  }

  public void putUpdate(Update update, Object target)
  {
    // The key uses update.getClass(), so a lookup must name that concrete class.
    Key key = new Key(update.getClass(), target);
    map.put(key, update);
  }
  
  static class Key extends Pair<Class, Object>
  {
    public Key(Class type, Object target)
    {
      super(type, target);
    }
  }
}

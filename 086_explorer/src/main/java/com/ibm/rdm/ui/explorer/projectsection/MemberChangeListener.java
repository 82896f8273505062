package com.ibm.rdm.ui.explorer.projectsection;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Registry of section-change listeners, with one instance per Project.
 */
public class MemberChangeListener {
    
    private List<IProjectSectionChangeListener> projectSectionChangeListeners = new ArrayList<IProjectSectionChangeListener>();
    /**
     * Keyed by Project, so the Project's equals and hashCode decide which projects share an
     * instance. Entries are never removed, and the map has no synchronization.
     */
    private static HashMap<Project, MemberChangeListener> instances = new HashMap<Project, MemberChangeListener>();
   
    private MemberChangeListener() {}
    
    /**
     * Get the singleton instance of MemberChangeListener for a given Project
     * @param project The project for which to retrieve the singleton
     * @return the instance for the project
     */
    public static MemberChangeListener getInstance(Project project){
        // Creates the instance on first request for a project, so later calls for the same project
        // return the same object.
        if(!instances.containsKey(project)) {
            instances.put(project, new MemberChangeListener());
        }
        return instances.get(project);
    }
    
    /**
     * Adds the provided listener
     * @param listener The listener to be added
     * @return If the listener was successfully added
     */
    public boolean addProjectSectionChangeListener(IProjectSectionChangeListener listener){
        // The backing list is an ArrayList, so adding the same listener twice registers it twice
        // and it is notified twice.
        return projectSectionChangeListeners.add(listener);
    }
    
    /**
     * Removes the listener specified
     * @param listener The listener to be removed
     * @return If the listener was successfully removed
     */
    public boolean removeProjectSectionChangeListener(IProjectSectionChangeListener listener){
        return removeProjectSectionChangeListener(Arrays.asList(listener));
    }
    
    /**
     * Removes any of the listeners provide
     * @param listeners The listeners to be removed
     * @return If all of the listeners were successfully removed
     */
    public boolean removeProjectSectionChangeListener(List<IProjectSectionChangeListener> listeners){
        // Every listener given is tried even after one fails; the result is false if any of them
        // was not registered.
        boolean passed = true;
        for(IProjectSectionChangeListener listener : listeners) {
            // List.remove removes only the first match, so a listener added twice stays registered
            // once.
            if(!projectSectionChangeListeners.remove(listener)) {
                passed = false;
            }
        }
        return passed;
    }
    
    /**
     * Notify all listeners of a users change event.
     * @param usersList A list of the users that are being modified
     * @param deleteUser if these users are being deleted from the project
     */
    public void notifyProjectSectionListeners(List<User> usersList, boolean deleteUser){
        // The iterator is used instead of a for-each loop so that failing listeners can be dropped
        // during the loop without a ConcurrentModificationException.
        Iterator<IProjectSectionChangeListener> iterator = projectSectionChangeListeners.iterator();
        while(iterator.hasNext()){
            try{
                iterator.next().overviewInputChanged(usersList, deleteUser);
            }catch(Exception e){
                //Removes listeners that fail to handle the notification
                iterator.remove();
            }
        }
    }
}

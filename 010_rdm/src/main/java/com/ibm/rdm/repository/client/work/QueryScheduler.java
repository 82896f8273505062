/*
 * Runs queries in the background through a lazily created singleton whose WorkManager has five
 * worker threads. Each query is queued under its own id, so different queries can run at the same
 * time.
 */
package com.ibm.rdm.repository.client.work;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;
import com.ibm.rdm.repository.client.query.Query;

public class QueryScheduler {
	
	private static QueryScheduler INSTANCE = null;
	private static int id = 1;
	
	private WorkManager<Query> manager = null;
	private Query[] items = new Query[0];
	
	public static QueryScheduler getInstance(){
		if(INSTANCE == null){
			init();
		}
		return INSTANCE;
	}
	
	/**
	 * Ids query1, query2 and so on stay distinct because the static counter is only advanced
	 * inside this synchronized method, so two queries never merge into one Work.
	 */
	public synchronized void schedule(Query query){
		String idStr = new StringBuilder("query").append(id).toString();
		id++;
		manager.addWork(idStr, query);
	}
	
	private QueryScheduler(){
		try {
			manager = new WorkManager<Query>();
			for(int i = 0; i < 5; i++){
				WorkJob<Query> workJob = new WorkJob<Query>(){					
					public boolean run(Work<Query> work) {
						// The empty array only supplies the element type for toArray; a Work
						// holding more than one query is not executed.
						Query[] queries = work.getItems(items);
						if(queries != null && queries.length == 1){
							Query query = queries[0];
							query.execute();				            
						}
			            return false;			            
					}
				};
				manager.addWorkJob(workJob);
			}

		} catch (InstantiationException e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);			
			
		} catch (IllegalAccessException e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		}
	}
	
	private synchronized static void init(){
		if(INSTANCE != null){
			return;
		}
		INSTANCE = new QueryScheduler();
	}
}

package com.ibm.team.repository.service.internal.serviceability.jmx;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.serviceability.AbstractApplicationMetricsMBean;
import com.ibm.team.repository.common.serviceability.MBeanCommonAttributes;
import com.ibm.team.repository.service.internal.serviceability.ScenarioData;

import java.sql.Timestamp;

import javax.management.AttributeNotFoundException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Sub-class of {@link AbstractApplicationMetricsMBean}.
 * <p>
 * @see AbstractApplicationMetricsMBean
 */
public class ScenarioDetailMetricsMBean extends  AbstractApplicationMetricsMBean {
	public static final String SCENARIO_NAME = "scenarioName";
	public static final String SCENARIO_ID = "scenarioId";
	public static final String START_TIME = "startTime";
	public static final String END_TIME = "endTime";
	public static final String USER_NAME = "userName";
	public static final String IS_ACTIVE = "isActive";
	public static final String DURATION = "duration";
	public static final String SCENARIO_DETAILS_METRICS = "expensiveScenarioDetailsMetrics";
	public static final String SCENARIO_DETAILS_DOMAIN = "com.ibm.team.foundation.scenarios";
	

	/**
	 * Null only through the one-argument constructor; internalCreateObjectName then uses a "*"
	 * pattern, but updateMBeanData dereferences it unconditionally.
	 */
	private ScenarioData scenarioData=null;
	private long snapshotTime = 0;
	/**
	 * Creates an instance of the MBean using the specified data.
	 * 
	 * @param jmxData
	 *            the data representing the MBean
	 */
	public ScenarioDetailMetricsMBean(MBeanCommonAttributes jmxData) 
	{
		// Without scenario data the object name ends in scenarioNameAndId=*, a pattern name rather
		// than one bean.
		this(jmxData, null, 0);
	}
	/**
	 * Creates an instance of the MBean using the specified data.
	 * 
	 * @param jmxData
	 *            the data representing the MBean
	 */
	public ScenarioDetailMetricsMBean(MBeanCommonAttributes jmxData, ScenarioData scenarioData,long snapshotTime) 
	{
		// The type maps are filled before the fields are set; every attribute key here is also
		// written by updateMBeanData.
		super(SCENARIO_DETAILS_DOMAIN, jmxData);
		typeInfo.put(SCENARIO_NAME, String.class.getName());
		typeDesc.put(SCENARIO_NAME, "This is the name of resource intensize scenario");
		
		typeInfo.put(SCENARIO_ID, String.class.getName());
		typeDesc.put(SCENARIO_ID, "This is a unique id assigned to this instance of the scenario");

		
		typeInfo.put(START_TIME, Timestamp.class.getName());
		typeDesc.put(START_TIME, "This is the start time of the scenario instance");

		typeInfo.put(END_TIME, Timestamp.class.getName());
		typeDesc.put(END_TIME, "This is end time of the scenario instance");

		typeInfo.put(USER_NAME, String.class.getName());
		typeDesc.put(USER_NAME, "This is name of the user who initiated the scenario");

		typeInfo.put(IS_ACTIVE, Boolean.class.getName());
		typeDesc.put(IS_ACTIVE, "This is a boolean value indicating if the scenario is completed or not. If it is not completed then the end time attribute is set as -1");

		typeInfo.put(DURATION, Long.class.getName());
		typeDesc.put(DURATION, "This is the total time this scenario was running in millisecs. If the scenario is still active then this value is indicating how long it has been running since it started until the current time when the snapshot was taken. If it is not active then it is  the end time minus the start time");

		this.scenarioData =scenarioData;
		this.snapshotTime = snapshotTime;
	}	
		
	/**
	 * Creates the JMX ObjectName for this MBean.
	 * 
	 * @return the created object name
	 * @throws MalformedObjectNameException
	 *             in case of broken/wrong syntax
	 */
	@Override
	protected ObjectName internalCreateObjectName()
			throws MalformedObjectNameException {
		String contextRoot;
		try
		{
			// Failing to find the context root is rethrown as a naming error, so callers only
			// handle MalformedObjectNameException.
			contextRoot = (String) getAttribute("contextRoot");
		}
		catch (AttributeNotFoundException e)
		{
			throw new MalformedObjectNameException(e.getMessage());
		}
		// Stays "*" when there is no scenario data; with data but no name it is still passed
		// through sanitize.
		String scenarioNameAndId = "*";
		if(scenarioData!=null){
			if(scenarioData.getScenarioName()!=null){
				scenarioNameAndId = scenarioData.getScenarioName();
				if(scenarioData.getScenarioInstanceId()!=null){
					// The instance id is appended only when a name exists, e.g. "build" and "42"
					// give "build_42".
					scenarioNameAndId +="_";
					scenarioNameAndId +=scenarioData.getScenarioInstanceId();
				}
			}
			// Applied to the joined value, so the underscore separator goes through sanitize as
			// well.
			scenarioNameAndId = sanitize(scenarioNameAndId);
		}
		// Keys are name, type and scenarioNameAndId; changing them changes how clients query these
		// beans.
		String name = SCENARIO_DETAILS_DOMAIN + ":" + "name=" + contextRoot 
						+ ","+ "type="+SCENARIO_DETAILS_METRICS
						+ "," +"scenarioNameAndId=" + scenarioNameAndId;
		return new ObjectName(name);
	}

	/**
	 * Extracts the managed data from the scenario data into the
	 * {@link com.ibm.team.repository.common.serviceability.AbstractApplicationMetricsMBean#map} field. The
	 * data extracted includes the scenario id and name, the user name, the start and end
	 * times, whether the scenario is active and its duration.
	 * 
	 * @throws TeamRepositoryException
	 *             in case of broken metrics representation data / configuration
	 */
	@Override
	protected void updateMBeanData() throws TeamRepositoryException {
		//mandatory items
		map.put(SCENARIO_ID, scenarioData.getScenarioInstanceId());


		// required items
		String scenarioName = scenarioData.getScenarioName();
		if(scenarioName!=null){
			map.put(SCENARIO_NAME, scenarioName);
		}
		else{
			// A missing name is published as "UNKNOWN" rather than left out, so the attribute is
			// always present.
			map.put(SCENARIO_NAME, "UNKNOWN");
		}
		
		String userId = scenarioData.getUserName();
		if(userId!=null){
			map.put(USER_NAME, userId);
		}else{
			map.put(USER_NAME, "UNKNOWN");
		}
		
		Long startTime =scenarioData.getScenarioStartTime();

		// The start time is unboxed here, so a null start time throws before any duration is
		// computed.
		map.put(START_TIME, new Timestamp(startTime));

		Long endTime = scenarioData.getScenarioEndTime();		
		if(endTime!=null){
			map.put(END_TIME, new Timestamp(endTime));
		}
		else{
			// A missing end time is stored as an empty string, not a Timestamp, despite the
			// declared attribute type.
			map.put(END_TIME, "");
		}
		map.put(IS_ACTIVE, scenarioData.isActive());
		// Active: snapshot minus start, e.g. 5000 - 2000 = 3000 ms. Inactive with a null end time
		// throws on unboxing.
		long duration = scenarioData.isActive() ? snapshotTime - startTime : endTime -startTime;
		map.put(DURATION, duration);
}
}

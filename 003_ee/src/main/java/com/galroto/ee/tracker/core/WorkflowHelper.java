package com.galroto.ee.tracker.core;

import com.galroto.ee.tracker.core.common.model.WorkflowTransition;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.mylyn.tasks.core.TaskRepository;

public class WorkflowHelper {
	
	
	Map<String, Set<WorkflowTransition>> transitions = new HashMap<String, Set<WorkflowTransition>>();
	String fromStatus;
	boolean supportsHiddenFields;
	boolean supportsAutoPopulate;
	
	public static WorkflowHelper create(TaskRepository repository,
			String trackerId, boolean newArtifact) throws MalformedURLException {
		WorkflowHelper instance = null;
		TrackerSoapClient soapClient = TrackerCorePlugin.getDefault()
				.getRepositoryConnector().getClientManager().getClient(
						repository);
		if (!newArtifact || soapClient.supportsNewArtifactWorkflowTransitions(trackerId)) {

			Set<WorkflowTransition> transitions = soapClient.getRepositoryData()
					.getTrackerWorkflowTransitions(trackerId);
			if (transitions != null && transitions.size() > 0) {
				instance = new WorkflowHelper(transitions);
				instance.setSupportsHiddenFields(soapClient.supports693());
				instance.setSupportsAutoPopulate(soapClient.supports694());
			}
		}
		return instance;
	}
	
	private WorkflowHelper(Set<WorkflowTransition> transitions) {
		for (WorkflowTransition transition : transitions) { 
	    	String from = transition.getFromStatusName();
	    	Set<WorkflowTransition> trns = this.transitions.get(from);
	    	if (trns == null) {
	    		trns = new HashSet<WorkflowTransition>();
	    		this.transitions.put(from, trns);
	    	}
	    	trns.add(transition);
		}
	}
	
	/**
	 * Gets all the required field ids for the given status. Use this method
	 * after setting the original status, to get the field ids that are required
	 * for the given target status.
	 * 
	 * @param toStatus the new status this artifact will be transitioned to
	 * @return all the field ids required for the target status (empty if no
	 * transition to that status exists, null if no workflow transition
	 * information is available)
	 */
	public Set<String> getRequiredFieldIds(final String toStatus) {
	    if (getTransitions() == null) {
	        return null;
	    }
	
	    for (final WorkflowTransition transition : getTransitions()) {
	        if (transition.getToStatusName().equals(toStatus)) {
	            return new HashSet<String>(Arrays.asList(transition.getRequiredFields()));
	        }
	    }
	    return Collections.emptySet();
	}

	/**
	 * Gets all the allowed transitions statuses
	 * 
	 * @return the statuses to which this status can be transitioned. null if no
	 *         transitions are allowed, or if no transition information is
	 *         available
	 */
	public Set<String> getAllowedStatuses() {
		Set<WorkflowTransition> availableTransitions = getTransitions();
		if (availableTransitions == null)
			return null;
		
		Set<String> result = new HashSet<String>();
		for (WorkflowTransition transition : availableTransitions) {
			result.add(transition.getToStatusName());
		}
		
		return result;
	}

	public Map<String,String> getDisplayOrderMap() {
		if (getTransitions() == null)
			return null;
		Map<String,String> result = new HashMap<String,String>();
		for (WorkflowTransition transition : getTransitions()) {
			result.put(transition.getToStatusName(),""+transition.getDisplayOrder());
		}
		return result;
	}
	
	public Set<String> getHiddenFieldNames(String toStatus) {

		if (getTransitions() != null) {
			for (final WorkflowTransition transition : getTransitions()) {
			    if (transition.getToStatusName().equals(toStatus))
			        return new HashSet<String>(Arrays.asList(transition.getHiddenFields()));
			}
            return Collections.emptySet();
		}
		return Collections.emptySet();
	}

	/**
     * Gets all the data for auto-populating fields on the transition to the
     * given status.
     * 
     * @return A map of field names to auto-populate values, empty if no such
     *         transition is available
	 */
	public Map<String, Collection<String>> getAutoPopulateData(String toStatus) {
		if (getTransitions() != null) {
			for (final WorkflowTransition transition : getTransitions()) {
			    if (transition.getToStatusName().equals(toStatus))
			        return transition.getAutoPopulateData();
			}
            return Collections.emptyMap();
		}
		return Collections.emptyMap();
	}

	public String getFromStatus() {
		return this.fromStatus;
	}

	public void setFromStatus(String newStatus) {
		this.fromStatus = newStatus;
	}

	public Set<WorkflowTransition> getTransitions() {
		final String stat = getFromStatus();
		if (transitions != null) {
			Set<WorkflowTransition> trans = transitions.get(stat);
			if (trans != null) {
				return Collections.unmodifiableSet(trans);
			}
		}
		return null;
	}

	public void setSupportsHiddenFields(boolean supports) {
		supportsHiddenFields = supports;
	}
	
	public boolean supportsHiddenFields() {
		return supportsHiddenFields;
	}

	public void setSupportsAutoPopulate(boolean supports) {
		supportsAutoPopulate = supports;
	}
	
	public boolean supportsAutoPopulate() {
		return supportsAutoPopulate;
	}
}

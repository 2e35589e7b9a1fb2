/*
 * Holds per-tracker board settings: the field that sizes a card, the field that names its owner,
 * the fields shown in card mode, the list of fields offered, and which effort and points fields
 * are enabled. getDefaultPlanningBoardTracker builds these defaults from the tracker's field
 * definitions, fetched with one remote call. Equality and hashing use the tracker id alone, so a
 * hash set holds one entry per tracker id.
 */
package com.galroto.ee.planningboard;

import com.galroto.teamforge.api.Connection;
import com.galroto.teamforge.api.tracker.TrackerFieldDO;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class PlanningBoardTracker {

	private String trackerId;
	private String sizeField;
	private String ownerField;	
	/**
	 * Starts as an empty list. The setter replaces it with the caller's list, which add, remove
	 * and clear then change in place, and the getter hands out that same list.
	 */
	private List<String> cardModeFields = new ArrayList<String>();
	/**
	 * Null until set; the default builder fills it with display names.
	 */
	private List<String> allFieldsList;
	private boolean storyPointsEnabled;
	private boolean estimatedEffortEnabled;
	private boolean remainingEffortEnabled;
	private boolean actualEffortEnabled;	
	
	public PlanningBoardTracker(){
	}

	public String getTrackerId() {
		return trackerId;
	}

	public void setTrackerId(String trackerId) {
		this.trackerId = trackerId;
	}
	
	public String getSizeField() {
		return sizeField;
	}

	public void setSizeField(String sizeField) {
		this.sizeField = sizeField;
	}
	
	public String getOwnerField(){
		return ownerField;
	}
	
	public void setOwnerField(String ownerField){
		this.ownerField = ownerField;
	}
	
	public List<String> getCardModeFields() {
		return cardModeFields;
	}

	public void setCardModeFields(List<String> cardModeFields) {
		this.cardModeFields = cardModeFields;
	}
	
	public void addCardModeField(String field){
		cardModeFields.add(field);
	}

	public void removeCardModeField(String field){
		cardModeFields.remove(field);
	}

	public void clearCardModeFields(){
		cardModeFields.clear();
	}
	
	public boolean isStoryPointsEnabled() {
		return storyPointsEnabled;
	}

	public void setStoryPointsEnabled(boolean storyPointsEnabled) {
		this.storyPointsEnabled = storyPointsEnabled;
	}

	public boolean isEstimatedEffortEnabled() {
		return estimatedEffortEnabled;
	}

	public void setEstimatedEffortEnabled(boolean estimatedEffortEnabled) {
		this.estimatedEffortEnabled = estimatedEffortEnabled;
	}

	public boolean isRemainingEffortEnabled() {
		return remainingEffortEnabled;
	}

	public void setRemainingEffortEnabled(boolean remainingEffortEnabled) {
		this.remainingEffortEnabled = remainingEffortEnabled;
	}

	public boolean isActualEffortEnabled() {
		return actualEffortEnabled;
	}

	public void setActualEffortEnabled(boolean actualEffortEnabled) {
		this.actualEffortEnabled = actualEffortEnabled;
	}

	public List<String> getAllFieldsList() {
		return allFieldsList;
	}

	public void setAllFieldsList(List<String> allFieldsList) {
		this.allFieldsList = allFieldsList;
	}
	
	// Two PlanningBoardTrackers are equal if they have the same tracker id
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PlanningBoardTracker){
			return ((PlanningBoardTracker)obj).getTrackerId().equals(this.trackerId);
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return trackerId.hashCode();
	}
	
	
	/**
	 * A RemoteException from fetching the field definitions reaches the caller, and no tracker is
	 * returned.
	 */
	public static PlanningBoardTracker getDefaultPlanningBoardTracker(String trackerId, Connection soapClient) throws RemoteException{
		
		PlanningBoardTracker defaultPbTracker = new PlanningBoardTracker();
		defaultPbTracker.setTrackerId(trackerId);

		// all fields always include summary, PC, description, priority, submitter, submitted on, modified on
		List<String> allFields = new ArrayList<String>();
		// These seven names always come first and in this order, whatever fields the tracker
		// defines.
		allFields.add("Summary");
		allFields.add("Parent/Child Information");
		allFields.add("Description");
		allFields.add("Priority");			
		allFields.add("Submitted by");
		allFields.add("Submitted on");
		allFields.add("Modified on");
		
		// Start as enabled, so an effort or points field missing from the tracker's definitions
		// counts as enabled.
		boolean estimatedEffort = true;
		boolean remainingEffort = true;
		boolean actualEffort = true;
		boolean storyPoints = true;
		
		TrackerFieldDO[] trackerFields = soapClient.getTrackerClient().getFields(trackerId);
		for (TrackerFieldDO trackerField :trackerFields){
			
			// the enabled state of the effort and points fields is used when the context is initialized
			if (trackerField.getName().equals("estimatedEffort")){
				estimatedEffort = !trackerField.getDisabled();
			}				
			else if (trackerField.getName().equals("remainingEffort")){
				remainingEffort = !trackerField.getDisabled();
			}				
			else if (trackerField.getName().equals("actualEffort")){
				actualEffort = !trackerField.getDisabled();
			}			
			else if (trackerField.getName().equals("points")){
				storyPoints = !trackerField.getDisabled();
			}
			
			// Enabled fields from this set are added after the fixed names, in the order the
			// tracker returns them, as display names; disabled ones are left out.
			if ((trackerField.getName().equals("group") ||
					trackerField.getName().equals("status") ||
					trackerField.getName().equals("category") ||
					trackerField.getName().equals("estimatedEffort") ||
					trackerField.getName().equals("actualEffort") ||
					trackerField.getName().equals("remainingEffort") ||
					trackerField.getName().equals("planningFolder") ||					
					trackerField.getName().equals("customer") ||
					trackerField.getName().equals("reportedInRelease") ||
					trackerField.getName().equals("resolvedInRelease") ||
					trackerField.getName().equals("autosumming") ||
					trackerField.getName().equals("autoSummingPoints") ||
					trackerField.getName().equals("team") ||
					trackerField.getName().equals("points")) &&
					!trackerField.getDisabled()){
				allFields.add(PlanningBoardConfiguration.getFriendlyFieldName(trackerField.getName()));
			}
		}

		defaultPbTracker.setActualEffortEnabled(actualEffort);
		defaultPbTracker.setEstimatedEffortEnabled(estimatedEffort);
		defaultPbTracker.setRemainingEffortEnabled(remainingEffort);
		defaultPbTracker.setStoryPointsEnabled(storyPoints);
		
		// The size field is the first match in this order: points (only when supports54 is true
		// and points are enabled), then estimated, remaining and actual effort. Example: points
		// and estimated effort disabled, remaining effort enabled gives "remainingEffort". If all
		// four are disabled, the size field stays null.
		if (soapClient.supports54() && storyPoints){
			defaultPbTracker.setSizeField("points");
		}
		else if (estimatedEffort){
			defaultPbTracker.setSizeField("estimatedEffort");
		}
		else if (remainingEffort){
			defaultPbTracker.setSizeField("remainingEffort");
		}
		else if (actualEffort){
			defaultPbTracker.setSizeField("actualEffort");
		}
		
		// The owner field is always assignedTo, whatever the tracker defines.
		defaultPbTracker.setOwnerField("assignedTo");
		defaultPbTracker.setAllFieldsList(allFields);

		return defaultPbTracker;
	}
	
}

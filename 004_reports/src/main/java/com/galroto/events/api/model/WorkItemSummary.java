package com.galroto.events.api.model;

/**
 * A work item; its remote id is the artifact id.
 */
public class WorkItemSummary extends ActivitySummary {

}

package com.galroto.ee.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * The saved searches of a folder (tracker or project): the REST answer.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown=true)
public class SavedSearches {

    private List<SavedSearch> items;

    public SavedSearches() {
    }

    public List<SavedSearch> getItems() {
        return items;
    }

    public void setItems(List<SavedSearch> items) {
        this.items = items;
    }
}

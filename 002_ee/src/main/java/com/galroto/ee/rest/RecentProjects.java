/*
 * Jackson-bound wrapper around a list of RecentProject entries from a REST payload; unknown JSON
 * fields are ignored, and a null list is left out when serialized.
 */
package com.galroto.ee.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown=true)
public class RecentProjects {

    private List<RecentProject> items;
    
    public RecentProjects() {
    }
    
    public List<RecentProject> getItems() {
        return items;
    }

    public void setItems(List<RecentProject> items) {
        this.items = items;
    }
    
}

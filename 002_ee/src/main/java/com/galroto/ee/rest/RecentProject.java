/*
 * Jackson builds each item of the answer through the no-argument constructor and the setters,
 * skipping unknown properties, and leaves null properties out when the bean is written back.
 */
package com.galroto.ee.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A project the user visited lately: an item of the REST answer.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown=true)
public class RecentProject {

    private String id;

    private String title;

    public RecentProject() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

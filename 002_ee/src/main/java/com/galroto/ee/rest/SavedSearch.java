/*
 * Holds one saved search as read from and written to JSON: an id, a name, the folder it sits in,
 * its creator and a search type. Jackson builds it through the annotated constructor, and the
 * object does not change afterwards, since all fields are final and there are no setters. Unknown
 * JSON properties are dropped on read, and null fields are left out on write.
 */
package com.galroto.ee.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SavedSearch {

    private final String id;
    private final String name;
    private final String folderId;
    private final String folderTitle;
    private final String createdByUsername;
    private final String searchType;

    /**
     * Any argument may be null when its key is absent from the JSON; nothing is checked, and such
     * a field is then omitted from output.
     */
    @JsonCreator
    public SavedSearch(@JsonProperty("id") String id,
                       @JsonProperty("name") String name,
                       @JsonProperty("folderId") String folderId,
                       @JsonProperty("folderTitle") String folderTitle,
                       @JsonProperty("createdByUserName") String createdByUsername,
                       @JsonProperty("searchType") String searchType) {

        this.id = id;
        this.name = name;
        this.folderId = folderId;
        this.folderTitle = folderTitle;
        this.createdByUsername = createdByUsername;
        this.searchType = searchType;
    }

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("folderId")
    public String getFolderId() {
        return folderId;
    }

    @JsonProperty("folderTitle")
    public String getFolderTitle() {
        return folderTitle;
    }

    @JsonProperty("createdByUsername")
    public String getCreatedByUsername() {
        return createdByUsername;
    }

    @JsonProperty("searchType")
    public String getSearchType() {
        return searchType;
    }
}

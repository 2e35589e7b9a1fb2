/*
 * Wraps a list of SimpleArtifact objects under the single property items, for JSON through Jackson
 * and for XML through JAXB, with this class as the root element.
 */
package com.galroto.ee.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = { "items" })
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SimpleArtifacts {

    // Null until setItems is called, and then left out of JSON output.
    List<SimpleArtifact> items;

    public List<SimpleArtifact> getItems() {
        return items;
    }

    public void setItems(List<SimpleArtifact> items) {
        this.items = items;
    }
}

package com.galroto.ee.core.model;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This object wraps the teams defined on a board
 */
public class BoardTeamConfiguration {

    private int version;

    private String projectId;
    
    private List<BoardTeam> teams = new ArrayList<BoardTeam>();
    
    public final static String INTEGRATION_DATA_NAMESPACE = "teams";
    
    public final static String INTEGRATION_DATA_KEY_CONFIGURATION = "configuration";
    
    public final static String TEAMS = "Teams";
    
    public final static String TEAM = "Team";
    
    public final static String USER = "User";

    public final static String HIGHLIGHT_COLOR = "HighlightColor"; 
    
    public final static String VERSION = "version";
    
    public final static String ID = "id";
    
    public final static String NAME = "name";
    
    public final static String HIGHLIGHT = "highlight";
    
    public final static String RED = "red";
    
    public final static String GREEN = "green";
    
    public final static String BLUE = "blue";
    
    public final static int CURRENT_VERSION = 1;
    
    /**
     * Creates a new team configuration for the specified project
     * 
     * @param projectId Team configuration for the project
     */
    public BoardTeamConfiguration(String projectId) {
        this.projectId = projectId;
    }
    
    /**
     * Gets the version of this configuration
     * 
     * @return The version of this configuration
     */
    public int getVersion() {
        return version;
    }
    
    /**
     * Sets the version for this configuration
     * 
     * @param version Version for this configuration
     */
    public void setVersion(int version) {
        this.version = version;
    }
    
    /**
     * Gets the project ID for the team configuration
     * 
     * @return Project Id for the current team configuration
     */
    public String getProjectId() {
        return projectId;
    }
    
    /**
     * Adds a team to this configuration
     * 
     * @param team The team to add to this configuration
     */
    public void addTeam(BoardTeam team) {
        teams.add(team);
    }
    
    /**
     * Removes a team from this configuration
     * 
     * @param team The team to remove from this configuration
     */
    public void removeTeam(BoardTeam team) {
        teams.remove(team);
    }
    
    /**
     * Gets a list of all teams defined in this configuration
     * 
     * @return All teams in this configuration
     */
    public List<BoardTeam> getTeams() {
        return teams;
    }
    
    public BoardTeam getTeam(String name) {
    	BoardTeam team = null;
    	if (teams != null) {
    		for (BoardTeam checkTeam : teams) {
    			if (checkTeam.getName().equals(name)) {
    				team = checkTeam;
    				break;
    			}
    		}
    	}
    	return team;
    }
    
    public String toXml() throws ParserConfigurationException, TransformerException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        Document document = documentBuilder.newDocument();
        
        Element configurationElement = document.createElement(TEAMS);
        configurationElement.setAttribute(VERSION, Integer.toString(CURRENT_VERSION));
        
        for (BoardTeam team : teams) {
            Element teamElement = document.createElement(TEAM);
            teamElement.setAttribute(NAME, team.getName());
            
            for (BoardTeamMember teamMember : team.getTeamMembers()) {
                Element userElement = document.createElement(USER);
                userElement.setAttribute(ID, teamMember.getUserId());
                userElement.setAttribute(NAME, teamMember.getName());
                userElement.setAttribute(HIGHLIGHT, Boolean.toString(teamMember.isHighlight()));
                if (teamMember.getHighlightColor() != null) {
                    Element highlightColorElement = document.createElement(HIGHLIGHT_COLOR);
                    highlightColorElement.setAttribute(RED, Integer.toString(teamMember.getHighlightColor().red));
                    highlightColorElement.setAttribute(GREEN, Integer.toString(teamMember.getHighlightColor().green));
                    highlightColorElement.setAttribute(BLUE, Integer.toString(teamMember.getHighlightColor().blue));
                    userElement.appendChild(highlightColorElement);
                }
                teamElement.appendChild(userElement);
            }

            configurationElement.appendChild(teamElement);
        }
            
        document.appendChild(configurationElement);
        
        Source source = new DOMSource(document);
        StringWriter stringWriter = new StringWriter();
        Result result = new StreamResult(stringWriter);
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty("encoding", "UTF-8");
        transformer.transform(source, result);
        
        return stringWriter.getBuffer().toString();
    }
    
}

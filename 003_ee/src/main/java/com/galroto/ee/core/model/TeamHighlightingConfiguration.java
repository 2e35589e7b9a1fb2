/*
 * Holds one team's highlighting settings: a team-wide highlight flag and color, plus an ordered
 * list of members that each have their own flag and color. Every per-user query and setter finds
 * its member through getTeamMember, which scans the list by user id and treats an unknown id as a
 * non-member. toXml turns the current state into a Team element string, with team-level attributes
 * first and then one User element per member.
 */
package com.galroto.ee.core.model;

import com.galroto.ee.tracker.core.common.model.User;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.swt.graphics.RGB;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TeamHighlightingConfiguration {

	/**
	 * Read and written only through the accessors; toXml writes CURRENT_VERSION instead of this
	 * field.
	 */
	private int version;
	
	private String teamId;

	private boolean highlight;
	
	/**
	 * May stay null, in which case toXml writes no team-level HighlightColor element.
	 */
	private RGB highlightColor;
	
	/**
	 * Keeps the order in which members are added and allows duplicates. getTeamMembers returns
	 * this same list, so changes that callers make to it change the configuration.
	 */
	private List<BoardTeamMember> teamMembers = new ArrayList<BoardTeamMember>();
	
	public static final String INTEGRATION_DATA_NAMESPACE = "teams";
	public static final String INTEGRATION_DATA_KEY_CONFIGURATION = "configuration";
	
	// XML element and attribute names
	
	public static final String TEAM = "Team";
	public static final String USER = "User";
	public static final String HIGHLIGHT_COLOR = "HighlightColor";
	public static final String VERSION = "version";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String HIGHLIGHT = "highlight";
	public static final String RED = "red";
	public static final String GREEN = "green";
	public static final String BLUE = "blue";
	
	/**
	 * Written as the version attribute of every serialized Team element.
	 */
	public static final int CURRENT_VERSION = 1;
	
	
	public TeamHighlightingConfiguration(String teamId) {
		this.teamId = teamId;
	}

	
	public int getVersion() {
		return version;
	}
	
	public void setVersion(int version) {
		this.version = version;
	}
	
	public String getTeamId() {
		return teamId;
	}
	
	public boolean isHighlight() {
		return highlight;
	}
	
	public void setHighlight(boolean highlight) {
		this.highlight = highlight;
	}
	
	public RGB getHighlightColor() {
		return highlightColor;
	}
	
	public void setHighlightColor(RGB highlightColor) {
		this.highlightColor = highlightColor;
	}
	
	public void addTeamMember(BoardTeamMember teamMember) {
		teamMembers.add(teamMember);
	}

	public void removeTeamMember(BoardTeamMember teamMember) {
		teamMembers.remove(teamMember);
	}
	
	public List<BoardTeamMember> getTeamMembers() {
		return teamMembers;
	}
	
	/**
	 * Returns the first member whose id equals userId, or null when none matches. When ids are
	 * duplicated, the per-user methods below only ever reach the first entry.
	 */
	public BoardTeamMember getTeamMember(String userId) {
		BoardTeamMember teamMember = null;
		for (BoardTeamMember checkTeamMember : teamMembers) {
			if (checkTeamMember.getUserId().equals(userId)) {
				teamMember = checkTeamMember;
				break;
			}
		}
		
		return teamMember;
	}
	
	public boolean isOnTeam(String user) {
		if (getTeamMember(user)!=null)
			return true;
		else
			return false;
	}
	
	/**
	 * Returns false both for non-members and for members whose own flag is off.
	 */
	public boolean isHighlighted(String user) {
		BoardTeamMember teamMember = getTeamMember(user);
		if (teamMember!=null && teamMember.isHighlight())
			return true;
		else
			return false;
	}
	
	/**
	 * Does nothing when the user is not a member; setHighlightColor(String, RGB) behaves the same
	 * way.
	 */
	public void setHighlighted(String user, boolean highlighted) {
		BoardTeamMember teamMember = getTeamMember(user);
		if (teamMember!=null)
			teamMember.setHighlight(highlighted);
	}
	
	public void setHighlightColor(String user, RGB highlightColor) {
		BoardTeamMember teamMember = getTeamMember(user);
		if (teamMember!=null)
			teamMember.setHighlightColor(highlightColor);
	}

	/**
	 * A null result means either that the user is not a member or that the member has no color,
	 * and callers cannot tell these cases apart.
	 */
	public RGB getHighlightingColor(String user) {
		BoardTeamMember teamMember = getTeamMember(user);
		if (teamMember==null)
			return null;
		else
			return teamMember.getHighlightColor();
	}
	
 	/**
 	 * Builds a new set of User objects from each member's id and name, passing null as the third
 	 * constructor argument. Whether entries collapse depends on how User defines equality.
 	 */
 	public Set<User> getUsers() {
		Set<User> users = new HashSet<User>();
		for (BoardTeamMember teamMember : getTeamMembers()) {
			User user = new User(teamMember.getUserId(), teamMember.getName(), null);
			users.add(user);
		}
		
		return users;
	}

 	
	/**
	 * Builds the DOM in memory and serializes it with an identity Transformer. Example: a
	 * highlighted team with color (255,0,0) and one member u1 named Ann, not highlighted and with
	 * no color, gives <Team version="1" highlight="true"><HighlightColor red="255" green="0"
	 * blue="0"/><User id="u1" name="Ann" highlight="false"/></Team>, preceded by an XML
	 * declaration.
	 */
	public String toXml() throws ParserConfigurationException, TransformerException {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document document = builder.newDocument();
		
		Element teamElement = document.createElement(TEAM);
		teamElement.setAttribute(VERSION, Integer.toString(CURRENT_VERSION));
		teamElement.setAttribute(HIGHLIGHT, Boolean.toString(highlight));
		if (highlightColor!=null) {
			Element teamHighlightColorElement = document.createElement(HIGHLIGHT_COLOR);
			teamHighlightColorElement.setAttribute(RED, Integer.toString(highlightColor.red));
			teamHighlightColorElement.setAttribute(GREEN, Integer.toString(highlightColor.green));
			teamHighlightColorElement.setAttribute(BLUE, Integer.toString(highlightColor.blue));
			teamElement.appendChild(teamHighlightColorElement);
		}
		
		// Members are written in list order. A member's color becomes a nested HighlightColor
		// child with the same element name as the team color, so a reader tells them apart only by
		// the parent element.
		for (BoardTeamMember teamMember : teamMembers) {
			Element userElement = document.createElement(USER);
			userElement.setAttribute(ID, teamMember.getUserId());
			userElement.setAttribute(NAME, teamMember.getName());
			userElement.setAttribute(HIGHLIGHT, Boolean.toString(teamMember.isHighlight()));
			if (teamMember.getHighlightColor()!=null) {
				Element highlightColorElement = document.createElement(HIGHLIGHT_COLOR);
				highlightColorElement.setAttribute(RED, Integer.toString(teamMember.getHighlightColor().red));
				highlightColorElement.setAttribute(GREEN, Integer.toString(teamMember.getHighlightColor().green));
				highlightColorElement.setAttribute(BLUE, Integer.toString(teamMember.getHighlightColor().blue));
				userElement.appendChild(highlightColorElement);
			}
			teamElement.appendChild(userElement);
		}
		
		document.appendChild(teamElement);
		
		Source source = new DOMSource(document);
		StringWriter stringWriter = new StringWriter();
		Result result = new StreamResult(stringWriter);
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer = factory.newTransformer();
		// The target is a StringWriter, so this setting only sets the encoding named in the
		// declaration; the returned value is a Java String.
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(source, result);
        return stringWriter.getBuffer().toString();
	}
}

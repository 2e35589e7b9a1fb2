// Stand-in TeamForge server: the CloudForge API (organizations, projects and their services) for CloudForge sites
package com.galroto.teamforge.server;

import static com.galroto.teamforge.server.Store.array;
import static com.galroto.teamforge.server.Store.bool;
import static com.galroto.teamforge.server.Store.string;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.stream.Stream;

/**
 * Serves the data file's {@code cloudforge} object
 * ({@code {"organizations": [{"id", "name", "members": [user names], "projects": [{"id", "name",
 * "identifier", "description", "services": [...]}]}]}}) under {@code /cloudforge/api/1/}, to the
 * users of the data file (HTTP basic authentication):
 * <ul>
 * <li>{@code GET organizations.json}: the organizations the user is a member of</li>
 * <li>{@code GET ORG/projects.json}: the projects of the organization</li>
 * <li>{@code GET ORG/services.json}, {@code GET ORG/projects/ID/services.json}: the services
 * (repositories and other tools) of the organization or of a project, each with its
 * {@code projectId}; {@code ?type=svn} keeps those of a type</li>
 * </ul>
 */
class CloudForgeApi extends HttpApi {
	static final String PATH = "/cloudforge/api/1/"; //$NON-NLS-1$

	private final JsonArray organizations;

	CloudForgeApi(Store store, JsonObject cloudForge) {
		super(store);
		organizations = array(cloudForge, "organizations"); //$NON-NLS-1$
	}

	@Override
	JsonElement answer(String method, String path, Map<String, String> query, String body, HttpExchange exchange) {
		String user = user(exchange);
		String[] parts = path.split("/"); //$NON-NLS-1$
		if (!method.equals("GET")) { //$NON-NLS-1$
			throw notFound(method, path);
		}
		if (path.equals("organizations.json")) { //$NON-NLS-1$
			JsonArray answer = new JsonArray();
			objects(organizations).filter(o -> isMember(user, o)).forEach(o -> {
				JsonObject organization = new JsonObject();
				organization.add("id", o.get("id")); //$NON-NLS-1$ //$NON-NLS-2$
				organization.add("name", o.get("name")); //$NON-NLS-1$ //$NON-NLS-2$
				answer.add(organization);
			});
			return answer;
		}
		JsonObject organization = organization(user, parts[0]);
		if (parts.length == 2 && parts[1].equals("projects.json")) { //$NON-NLS-1$
			JsonArray answer = new JsonArray();
			objects(array(organization, "projects")).forEach(p -> { //$NON-NLS-1$
				JsonObject project = p.deepCopy();
				project.remove("services"); //$NON-NLS-1$
				answer.add(project);
			});
			return answer;
		}
		if (parts.length == 2 && parts[1].equals("services.json")) { //$NON-NLS-1$
			return services(objects(array(organization, "projects")), query.get("type")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (parts.length == 4 && parts[1].equals("projects") && parts[3].equals("services.json")) { //$NON-NLS-1$ //$NON-NLS-2$
			return services(objects(array(organization, "projects")).filter(p -> string(p, "id").equals(parts[2])) //$NON-NLS-1$ //$NON-NLS-2$
					.findFirst().map(Stream::of).orElseThrow(() -> Fault.noSuchObject(parts[2])), query.get("type")); //$NON-NLS-1$
		}
		throw notFound(method, path);
	}

	/**
	 * @return the organization
	 * @throws Fault if there is none of the id, or the user is no member of it
	 */
	private JsonObject organization(String user, String id) {
		JsonObject organization = objects(organizations).filter(o -> id.equals(string(o, "id"))).findFirst() //$NON-NLS-1$
				.orElseThrow(() -> Fault.noSuchObject(id));
		if (!isMember(user, organization)) {
			throw Fault.permissionDenied(id);
		}
		return organization;
	}

	private boolean isMember(String user, JsonObject organization) {
		return bool(store.user(user), "superUser") || array(organization, "members").contains(new JsonPrimitive(user)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static JsonArray services(Stream<JsonObject> projects, String type) {
		JsonArray answer = new JsonArray();
		projects.forEach(p -> objects(array(p, "services")) //$NON-NLS-1$
				.filter(s -> type == null || type.equals(string(s, "type"))).forEach(s -> { //$NON-NLS-1$
					JsonObject service = s.deepCopy();
					service.add("projectId", p.get("id")); //$NON-NLS-1$ //$NON-NLS-2$
					answer.add(service);
				}));
		return answer;
	}

	private static Stream<JsonObject> objects(JsonArray array) {
		return array.asList().stream().map(JsonElement::getAsJsonObject);
	}
}

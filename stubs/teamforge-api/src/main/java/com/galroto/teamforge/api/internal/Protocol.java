// Stand-in for the TeamForge SDK: the JSON protocol between the SDK stand-in and the stand-in server
package com.galroto.teamforge.api.internal;

import com.galroto.teamforge.api.FieldValues;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Each SDK call is one request: {@code POST <server url>/sdk/<client>/<method>} with a JSON array
 * of the arguments as body and the session id in the {@link #SESSION_HEADER} header. The answer is
 * {@code {"result": ...}} or {@code {"error": {"type": "NoSuchObjectFault", "message": "..."}}}.
 * The log in is the call {@code Connection/login} (user name, password) or
 * {@code Connection/loginAnonymous} (password); its result is the session id.
 * <p>
 * Dates travel as milliseconds, byte arrays as Base64 text, {@link FieldValues} as an object of
 * three arrays (date values as milliseconds).
 */
public final class Protocol {
	public static final String PATH = "/sdk/"; //$NON-NLS-1$

	public static final String SESSION_HEADER = "X-TeamForge-Session"; //$NON-NLS-1$

	public static final String LOGIN_CLIENT = "Connection"; //$NON-NLS-1$

	public static final String LOGIN = "login"; //$NON-NLS-1$

	public static final String LOGIN_ANONYMOUS = "loginAnonymous"; //$NON-NLS-1$

	public static final String PLANNING_FOLDER_RULE_VIOLATION_FAULT = "PlanningFolderRuleViolationFault"; //$NON-NLS-1$

	public static final Gson GSON = new GsonBuilder()
			.registerTypeAdapter(Date.class, new DateAdapter().nullSafe())
			.registerTypeAdapter(byte[].class, new BytesAdapter().nullSafe())
			.registerTypeAdapter(FieldValues.class, new FieldValuesAdapter().nullSafe())
			.registerTypeAdapterFactory(new EmptyArraysFactory())
			.create();

	private Protocol() {
	}

	/**
	 * Reads a date: milliseconds (a number or digits) or ISO-8601 text ({@code 2024-01-15},
	 * {@code 2024-01-15T10:30:00}, {@code 2024-01-15T10:30:00Z}); dates without a zone are UTC.
	 */
	public static Date toDate(JsonElement element) {
		if (element == null || element.isJsonNull()) {
			return null;
		}
		JsonPrimitive primitive = element.getAsJsonPrimitive();
		if (primitive.isNumber()) {
			return new Date(primitive.getAsLong());
		}
		String text = primitive.getAsString().trim();
		if (text.matches("-?\\d+")) { //$NON-NLS-1$
			return new Date(Long.parseLong(text));
		}
		try {
			if (text.length() == 10) {
				return Date.from(LocalDate.parse(text).atStartOfDay().toInstant(ZoneOffset.UTC));
			}
			try {
				return Date.from(OffsetDateTime.parse(text).toInstant());
			}
			catch (DateTimeParseException e) {
				try {
					return Date.from(Instant.parse(text));
				}
				catch (DateTimeParseException e2) {
					return Date.from(LocalDateTime.parse(text).toInstant(ZoneOffset.UTC));
				}
			}
		}
		catch (DateTimeParseException e) {
			throw new JsonParseException("Not a date: " + text, e); //$NON-NLS-1$
		}
	}

	private static class DateAdapter extends TypeAdapter<Date> {
		@Override
		public void write(JsonWriter out, Date value) throws IOException {
			out.value(value.getTime());
		}

		@Override
		public Date read(JsonReader in) throws IOException {
			if (in.peek() == JsonToken.NUMBER) {
				return new Date(in.nextLong());
			}
			return toDate(new JsonPrimitive(in.nextString()));
		}
	}

	private static class BytesAdapter extends TypeAdapter<byte[]> {
		@Override
		public void write(JsonWriter out, byte[] value) throws IOException {
			out.value(Base64.getEncoder().encodeToString(value));
		}

		@Override
		public byte[] read(JsonReader in) throws IOException {
			return Base64.getDecoder().decode(in.nextString());
		}
	}

	private static class FieldValuesAdapter extends TypeAdapter<FieldValues> {
		@Override
		public void write(JsonWriter out, FieldValues value) throws IOException {
			JsonObject object = new JsonObject();
			object.add("names", GSON.toJsonTree(value.getNames())); //$NON-NLS-1$
			object.add("types", GSON.toJsonTree(value.getTypes())); //$NON-NLS-1$
			JsonArray values = new JsonArray();
			if (value.getValues() != null) {
				for (Object v : value.getValues()) {
					if (v == null) {
						values.add(JsonNull.INSTANCE);
					}
					else if (v instanceof Calendar) {
						values.add(((Calendar) v).getTimeInMillis());
					}
					else if (v instanceof Date) {
						values.add(((Date) v).getTime());
					}
					else {
						values.add(v.toString());
					}
				}
			}
			object.add("values", values); //$NON-NLS-1$
			GSON.toJson(object, out);
		}

		@Override
		public FieldValues read(JsonReader in) throws IOException {
			JsonObject object = GSON.fromJson(in, JsonObject.class);
			FieldValues result = new FieldValues();
			result.setNames(GSON.fromJson(object.get("names"), String[].class)); //$NON-NLS-1$
			result.setTypes(GSON.fromJson(object.get("types"), String[].class)); //$NON-NLS-1$
			JsonArray values = object.has("values") ? object.getAsJsonArray("values") : new JsonArray(); //$NON-NLS-1$ //$NON-NLS-2$
			Object[] array = new Object[values.size()];
			for (int i = 0; i < array.length; i++) {
				JsonElement v = values.get(i);
				if (v.isJsonNull()) {
					continue;
				}
				String type = result.getTypes() != null && i < result.getTypes().length ? result.getTypes()[i] : null;
				if ("Date".equalsIgnoreCase(type) && !v.getAsString().isEmpty()) { //$NON-NLS-1$
					Calendar calendar = new GregorianCalendar();
					calendar.setTime(toDate(v));
					array[i] = calendar;
				}
				else {
					array[i] = v.getAsString();
				}
			}
			result.setValues(array);
			return result;
		}
	}

	/**
	 * As with the SOAP SDK, the arrays of the SDK's data objects are never null: one the answer
	 * leaves out is empty.
	 */
	private static final class EmptyArraysFactory implements TypeAdapterFactory {
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			if (!type.getRawType().getName().startsWith("com.galroto.teamforge.api.") || type.getRawType().isEnum()) { //$NON-NLS-1$
				return null;
			}
			final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
			return new TypeAdapter<T>() {
				public void write(JsonWriter out, T value) throws IOException {
					delegate.write(out, value);
				}

				public T read(JsonReader in) throws IOException {
					T value = delegate.read(in);
					for (Class<?> c = value == null ? Object.class : value.getClass(); c != Object.class; c = c.getSuperclass()) {
						for (Field field : c.getDeclaredFields()) {
							if (field.getType().isArray() && !Modifier.isStatic(field.getModifiers())) {
								try {
									field.setAccessible(true);
									if (field.get(value) == null) {
										field.set(value, Array.newInstance(field.getType().getComponentType(), 0));
									}
								} catch (IllegalAccessException e) {
									throw new IOException(e);
								}
							}
						}
					}
					return value;
				}
			};
		}
	}
}

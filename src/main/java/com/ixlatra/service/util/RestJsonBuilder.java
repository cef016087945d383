/*
 * Builds a Gson instance for REST payloads. The constructor makes longs serialize as strings,
 * registers adapters for byte arrays, pattern lists, backup set maps, properties, paths, path sets
 * and enums, and seeds a default exclusion strategy. Callers may add field exclusions with
 * excludeFields and property-key exclusions with excludeProperties, then call create, which
 * installs the accumulated strategies and builds the Gson. Excluded property keys are read live,
 * because the Properties adapter holds a reference back to this builder and consults its set each
 * time it serializes.
 */
package com.ixlatra.service.util;

import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.PathV3;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Base64;
import com.renrilin.utils.Base64DecodingException;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;
import com.renrilin.utils.PatternList;
import com.renrilin.utils.SystemProperties;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.LongSerializationPolicy;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * GSON IS ONLY FOR REST.
 * <p>
 * Don't use any of this code for any other GSON messaging.
 * It is how REST objects can serialize/deserialize themselves.
 */
public class RestJsonBuilder {

	/**
	 * Reused across create calls; each call replaces its exclusion strategies with the current
	 * contents of the list below.
	 */
	private final GsonBuilder gsonBuilder;
	/**
	 * Grows by one entry per excludeFields call; the first entry is always the default strategy
	 * added in the constructor.
	 */
	private final List<ExclusionStrategy> exclusionStrategies = new ArrayList<ExclusionStrategy>();
	// Properties that should not be serialized.
	private final Set<String> excludedProperties = Sets.newHashSet();

	public RestJsonBuilder() {
		gsonBuilder = new GsonBuilder();
		// Always utilize the string serialization policy for longs.
		gsonBuilder.setLongSerializationPolicy(LongSerializationPolicy.STRING);
		// Default strategy: no class is skipped, but any field marked @Deprecated or named
		// requestId is dropped in every class, in both directions.
		exclusionStrategies.add(new ExclusionStrategy() {
			@Override
			public boolean shouldSkipClass(Class<?> clazz) {
				return false;
			}

			@Override
			public boolean shouldSkipField(FieldAttributes fieldAttr) {
				boolean skip = fieldAttr.getAnnotation(Deprecated.class) != null;
				skip |= fieldAttr.getName().equals("requestId");
				return skip;
			}
		});

		// Hierarchy adapters also match subtypes, so the pattern-list adapter covers every
		// IPatternList implementation; the plain registrations below match only their exact type.
		gsonBuilder.registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter());
		gsonBuilder.registerTypeHierarchyAdapter(IPatternList.class, new PatternListTypeAdapter());
		gsonBuilder.registerTypeAdapter(BackupSetsConfigMap.class, new BackupSetsConfigMapTypeAdapter());
		// Passes this builder so property keys excluded after construction, even after create,
		// still take effect.
		gsonBuilder.registerTypeAdapter(Properties.class, new PropertiesTypeAdapter(this));
		gsonBuilder.registerTypeAdapter(PathSet.class, new PathSetAdapter());
		gsonBuilder.registerTypeAdapter(Path.class, new PathAdapter());

		// Send enum names
		gsonBuilder.registerTypeAdapter(Enum.class, new EnumAdapter());
	}

	/*
	 * Excludes the fields from serialization
	 */
	public RestJsonBuilder excludeFields(final String... names) {
		// Matches by field name alone, in every class, so excluding "id" drops every field called
		// id anywhere in the object graph.
		exclusionStrategies.add(new ExclusionStrategy() {
			@Override
			public boolean shouldSkipClass(Class<?> clazz) {
				return false;
			}

			@Override
			public boolean shouldSkipField(FieldAttributes fieldAttr) {
				boolean skip = false;
				// ORs over all names; with no names given, nothing is skipped.
				for (final String name : names) {
					skip |= fieldAttr.getName().equals(name);
				}
				return skip;
			}
		});
		return this;
	}

	/*
	 * Excludes the properties from serialization.  Use this when adding properties in service that are not serialized on the client.
	 */
	public RestJsonBuilder excludeProperties(final String... names) {
		// Duplicate names collapse in the set, and already created Gson instances see the
		// additions because the adapter reads this set at serialization time.
		excludedProperties.addAll(Sets.newHashSet(names));
		return this;
	}

	public Gson create() {
		// The array is a snapshot of the list, so strategies added by later excludeFields calls
		// need another create call.
		gsonBuilder.setExclusionStrategies(exclusionStrategies.toArray(new ExclusionStrategy[0]));
		return gsonBuilder.create();
	}

	/**
	 * Serialize byte[] to Base64 and back again.
	 */
	private static class ByteArrayToBase64TypeAdapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]> {
		public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			final String rawKey = json.getAsString();
			// Validity is checked before decoding, so malformed text and a decoding failure both
			// surface as JsonParseException.
			if (!Base64.isValid(rawKey)) {
				throw new JsonParseException("Invalid Base64 encoding");
			}
			try {
				final byte[] decode = Base64.decode(rawKey);
				return decode;
			} catch (Base64DecodingException e) {
				throw new JsonParseException("Unable to decode key", e);
			}
		}

		public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
			final String encode = Base64.encode(src);
			return new JsonPrimitive(encode);
		}
	}

	/**
	 * Transforms the following JSON into PatternLists and back again:<br/>
	 * <pre>
     * "excludes": 
     * [
     *	{
     *		"pattern": ".*",
     *		"regularExpression": true
     *	},
     *	{
     *		"pattern": ".git",
     *		"regularExpression": false
     *	}
     * ]
     * </pre>
	 */
	private static class PatternListTypeAdapter implements JsonSerializer<PatternList>, JsonDeserializer<PatternList> {

		private static final String REGULAR_EXPRESSION = "regularExpression";
		private static final String PATTERN = "pattern";

		@Override
		public PatternList deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			/** create a default pattern list, right now there is only two options. */
			PatternList patternList = null;
			// The concrete list is chosen from the declared type: PatternList or IPatternList
			// gives a plain PatternList, OsPatternList gives an OsPatternList, and any other
			// subtype is rejected.
			if (typeOfT.equals(PatternList.class) || typeOfT.equals(IPatternList.class)) {
				patternList = new PatternList();
			} else if (typeOfT.equals(OsPatternList.class)) {
				patternList = new OsPatternList();
			} else {
				throw new JsonParseException("Unexpected PatternList type: " + typeOfT);
			}

			if (json.isJsonArray()) {
				final JsonArray jsonArray = json.getAsJsonArray();
				String pattern;
				Boolean isRegularExpression;
				for (final JsonElement jsonElement : jsonArray) {
					// Each array element must be a JSON object; Gson's getAsJsonObject throws
					// IllegalStateException for anything else.
					final JsonObject jsonObject = jsonElement.getAsJsonObject();
					JsonElement patternElement = jsonObject.get(PATTERN);
					if (patternElement != null) {
						pattern = patternElement.getAsString();
					} else {
						throw new JsonParseException("Invalid JSON format for PatterList, a pattern is required. " + jsonObject.toString());
					}

					// An absent flag reads as false, so {"pattern": ".git"} is treated as literal
					// text and escaped before it is stored; serialize detects the escaped form and
					// reverses it, making the round trip symmetric.
					isRegularExpression = isTrue(jsonObject, REGULAR_EXPRESSION);
					if (!isRegularExpression) {
						pattern = PatternList.escape(pattern);
					}

					patternList.addPattern(pattern);
				}
			} else {
				throw new JsonParseException("Invalid JSON format for PatterList, must be an array. " + json.toString());
			}

			return patternList;
		}

		@Override
		public JsonElement serialize(PatternList src, Type typeOfSrc, JsonSerializationContext context) {

			final List<String> patterns = src.getPatternStrings();

			// if the type is an os pattern list merge in all the patterns in the list for this os
			if (typeOfSrc.equals(OsPatternList.class)) {
				// Merges the patterns kept for the OS reported by SystemProperties into the flat
				// output, so the JSON carries only this machine's OS-specific entries.
				final PatternList osPatternList = ((OsPatternList) src).getOsPatternLists().get(SystemProperties.getOs());
				if (osPatternList != null) {
					patterns.addAll(osPatternList.getPatternStrings());
				}
			}

			final JsonArray jsonArray = new JsonArray();

			for (final String pattern : patterns) {
				// A stored pattern counts as a regular expression unless it is in escaped form;
				// escaped ones are written unescaped with the flag false, mirroring deserialize.
				final boolean regularExpression = !PatternList.isEscaped(pattern);

				final JsonObject jsonObject = new JsonObject();
				jsonObject.add(PATTERN, new JsonPrimitive(regularExpression ? pattern : PatternList.unescape(pattern)));
				jsonObject.add(REGULAR_EXPRESSION, new JsonPrimitive(regularExpression));
				jsonArray.add(jsonObject);
			}
			return jsonArray;
		}

		/**
		 * Missing key yields false; a present key is converted with getAsBoolean.
		 */
		private boolean isTrue(JsonObject object, String key) {
			boolean value = false;
			final JsonElement element = object.get(key);
			if (element != null) {
				value = element.getAsBoolean();
			}
			return value;
		}
	}

	/**
	 * Adds a JsonSerializer to remove properties from being serialized.
	 */
	private static class PropertiesTypeAdapter implements JsonSerializer<Properties> {

		/**
		 * Back-reference used only to read excludedProperties.
		 */
		private final RestJsonBuilder restJsonBuilder;

		public PropertiesTypeAdapter(RestJsonBuilder restJsonBuilder) {
			this.restJsonBuilder = restJsonBuilder;
		}

		@Override
		public JsonElement serialize(Properties originalProperties, Type type, JsonSerializationContext jsonSerializationContext) {
			// Don't alter the original properties object.
			Map<String, String> adjustedProperties = Maps.newHashMap();
			// stringPropertyNames includes keys inherited from default properties and only pairs
			// whose key and value are both strings, so other entries are not written.
			for (String key : originalProperties.stringPropertyNames()) {
				// Don't serialize excluded properties
				if (!restJsonBuilder.excludedProperties.contains(key)) {
					adjustedProperties.put(key, originalProperties.getProperty(key));
				}
			}
			// Delegating the map through the context writes a flat JSON object of string values.
			return jsonSerializationContext.serialize(adjustedProperties);
		}
	}

	/**
	 * Hack to make enums serialize to names instead of ordinal integer values.
	 */
	private static class EnumAdapter implements JsonSerializer<Enum<?>> {
		@Override
		public JsonElement serialize(Enum<?> src, Type typeOfSrc, JsonSerializationContext context) {
			// Uses name(), not toString(), so the output is the declared constant name.
			return new JsonPrimitive(src.name());
		}
	}

	/**
	 * Deserializes a path; case sensitivity is taken from the JSON or else determined from the file system.
	 */
	static class PathAdapter implements JsonDeserializer<Path> {

		private static String PATH_FIELD = "path";
		private static String DIRECTORY_FIELD = "directory";
		private static String PLAN_UID_FIELD = "planUid";
		private static String SELECTED_FIELD = "selected";
		private static String UNDETERMINED_FIELD = "undetermined";
		private static String IS_CASE_SENSITIVE_FIELD = "isCaseSensitive";

		private static final Logger log = LoggerFactory.getLogger(PathAdapter.class);

		@Override
		public Path deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			// A non-object element makes getAsJsonObject throw before any field is read.
			JsonObject jsonObject = json.getAsJsonObject();
			// Only path is required; missing directory or selected is merely logged at debug and
			// defaults to false below.
			validateRequiredFields(jsonObject);
			String path = jsonObject.get(PATH_FIELD).getAsString();
			boolean isDirectory = jsonObject.has(DIRECTORY_FIELD) ? jsonObject.get(DIRECTORY_FIELD).getAsBoolean() : false;
			// planUid is read as a long and left null when absent.
			PlanUid planUid = jsonObject.has(PLAN_UID_FIELD) ? PlanUid.of(jsonObject.get(PLAN_UID_FIELD).getAsLong()) : null;
			boolean isSelected = jsonObject.has(SELECTED_FIELD) ? jsonObject.get(SELECTED_FIELD).getAsBoolean() : false;
			boolean isUndetermined = jsonObject.has(UNDETERMINED_FIELD) ? jsonObject.get(UNDETERMINED_FIELD).getAsBoolean() : false;
			// A PathV3 is built whatever the requested type is.
			PathV3 deserializedPath = new PathV3(path, planUid, isDirectory, isSelected);
			deserializedPath.setWatchToDefault();
			deserializedPath.setUndetermined(isUndetermined);
			// An explicit flag in the JSON wins; otherwise case sensitivity is probed on the file
			// system of the machine doing the deserializing.
			if (jsonObject.has(IS_CASE_SENSITIVE_FIELD)) {
				deserializedPath.setCaseSensitivity(jsonObject.get(IS_CASE_SENSITIVE_FIELD).getAsBoolean());
			} else {
				deserializedPath.determineCaseSensitivityFromFileSystem();
			}
			log.trace("Converted JSON path={} to Java path={}", jsonObject, deserializedPath);
			return deserializedPath;
		}

		private void validateRequiredFields(JsonObject jsonObject) throws JsonParseException {
			if (!jsonObject.has(PATH_FIELD)) {
				throw new JsonParseException("Missing required field=" + PATH_FIELD);
			}
			if (!jsonObject.has(DIRECTORY_FIELD)) {
				log.debug("Missing required field={}", DIRECTORY_FIELD);
			}
			if (!jsonObject.has(SELECTED_FIELD)) {
				log.debug("Missing required field={}", SELECTED_FIELD);
			}
		}
	}

	/**
	 * Ensure underlying map is never serialised 
	 */
	private static class BackupSetsConfigMapTypeAdapter implements JsonSerializer<BackupSetsConfigMap> {

		private static final String LOCKED = "locked";

		@Override
		public JsonElement serialize(BackupSetsConfigMap backupSetsConfigMap, Type type, JsonSerializationContext jsonSerializationContext) {
			// Only the locked flag is written, so the map contents never reach the JSON; there is
			// no deserializer for this type.
			boolean locked = backupSetsConfigMap.isLocked();
			JsonObject jsonObject = new JsonObject();
			jsonObject.add(LOCKED, new JsonPrimitive(locked));
			return jsonObject;
		}
	}

	/**
	 * Deserializes a path set from its paths, os and cleared flag.
	 */
	static class PathSetAdapter implements JsonDeserializer<PathSet> {

		static final String PATHS = "paths";
		static final String CLEARED = "cleared";
		static final String OS = "os";

		@Override
		public PathSet deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			// Keys absent from the JSON leave the defaults of a fresh PathSet.
			PathSet pathSet = new PathSet();
			// paths
			JsonObject pathSetJson = json.getAsJsonObject();
			if (pathSetJson.has(PATHS)) {
				JsonArray pathsJson = pathSetJson.getAsJsonArray(PATHS);
				List<Path> sortedPaths = new ArrayList<Path>();
				for (JsonElement pathJson : pathsJson) {
					// Goes back through the context so each element passes through PathAdapter and
					// its required-field check.
					Path path = context.deserialize(pathJson, Path.class);
					sortedPaths.add(path);
				}
				// Sorting with the reverse comparator and then reversing the list yields the
				// opposite of that comparator's order before the paths are added.
				Collections.sort(sortedPaths,new  PathSet.ReversePathComparator());
				Collections.reverse(sortedPaths);
				pathSet.addPaths(sortedPaths);
			}
			// os
			if(pathSetJson.has(OS)) {
				// Delegated through the context, so any adapter Gson has for Os applies.
				Os os = context.deserialize(pathSetJson.get(OS), Os.class);
				pathSet.setOs(os);
			}
			// cleared
			if (pathSetJson.has(CLEARED)) {
				// Replaces the default cleared flag only when the key is present.
				boolean cleared = pathSetJson.get(CLEARED).getAsBoolean();
				pathSet.setCleared(cleared);
			}
			return pathSet;
		}
	}
}

/*
 * Runs native SQL through a Hibernate session into one alias-keyed map per row, and converts such
 * row lists, nested to any depth, into org.json arrays and objects.
 */
package com.af.path;

import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.transform.Transformers;
import org.json.JSONArray;
import org.json.JSONObject;

// 执行sql，并把结果转换成JSON
public class SqlHelper {

	/** 执行sql，每行一个以列别名为键的Map */
	@SuppressWarnings({ "unchecked", "deprecation" })
	public static List<Map<String, Object>> queryToList(Session session, String sql) {
		// setResultTransformer is deprecated in Hibernate, hence the suppression.
		return session.createNativeQuery(sql).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP).list();
	}

	/** 把树形列表转换成JSONArray，空值保留为null */
	public static JSONArray ToJSONArray(List<Map<String, Object>> list) {
		JSONArray result = new JSONArray();
		for (Map<String, Object> map : list) {
			result.put(ToJSON(map));
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static Object ToJSON(Object value) {
		// A nested list is converted recursively; its elements must be maps, else iteration in
		// ToJSONArray throws ClassCastException.
		if (value instanceof List) {
			return ToJSONArray((List<Map<String, Object>>) value);
		}
		if (value instanceof Map) {
			JSONObject result = new JSONObject();
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
				result.put(entry.getKey(), ToJSON(entry.getValue()));
			}
			return result;
		}
		// JSONObject.put drops a key given null, so null becomes JSONObject.NULL to keep the key
		// present.
		return value == null ? JSONObject.NULL : value;
	}
}

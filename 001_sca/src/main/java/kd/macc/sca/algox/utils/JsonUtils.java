/*
 * Turns a JSON string into an instance of the given class, using a fresh Jackson ObjectMapper for
 * each call.
 */
package kd.macc.sca.algox.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * json转换算法处理工具类
 * 
 *
 */
public class JsonUtils {

	/**
	 * json串转换成对象
	 * @param json
	 * @return
	 */
	public static <T> T jsonToObj(String json, Class<T> clazz) {
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			return objectMapper.readValue(json, clazz);
		} catch (Exception e) {
			// Any parse or mapping failure is rethrown unchecked with the cause kept.
			throw new RuntimeException(e);
		}
	}
}

/*
 * Builds a PlatformsDTO from a response body string by passing that string to its constructor.
 */
package com.lanvebex.dspassport.cas.client.registry.tools;

import com.lanvebex.dspassport.cas.client.registry.PlatformsDTO;

public class MapperUtil {
	
	public MapperUtil() {}

	/*
	 * Convert from String to PlatformsDTO
	 */
	public PlatformsDTO fromJson(String content) {
		return new PlatformsDTO(content);
	}
}

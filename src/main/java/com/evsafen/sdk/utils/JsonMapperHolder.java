/*
 * One shared Jackson ObjectMapper, reachable through the public field or through getMapper.
 */
package com.evsafen.sdk.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonMapperHolder {
    public static final ObjectMapper mapper = new ObjectMapper();

    public static ObjectMapper getMapper() {
        return mapper;
    }
}

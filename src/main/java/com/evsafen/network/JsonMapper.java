/*
 * Holds one shared Jackson ObjectMapper, reachable through the field or getMapper, for callers
 * across the process to reuse.
 */
package com.evsafen.network;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonMapper {

  public static final ObjectMapper MAPPER = new ObjectMapper();

  public static ObjectMapper getMapper() {
    return MAPPER;
  }
}

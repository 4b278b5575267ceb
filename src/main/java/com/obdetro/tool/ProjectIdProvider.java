/*
 * Supplies the project id that RNVersion uses to look up versions.
 */
package com.obdetro.tool;

/**
 * projectId提供者
 */
public interface ProjectIdProvider {

    String getProjectId();

}

package com.obdetro.react.init;

/**
 * The project whose React host was created last; bundle loaders and monitors read it.
 */
public class ProjectConfig {
    /**
     * Volatile, so a value set on one thread is seen by readers on other threads.
     */
    public static volatile String projectID;

    public static void setProjectId(String projectId) {
        projectID = projectId;
    }
}

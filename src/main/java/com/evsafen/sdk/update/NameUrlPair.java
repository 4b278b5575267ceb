/*
 * Holds a name and a URL as a mutable pair. The constructor sets both values, and the setters can
 * replace either one.
 */
package com.evsafen.sdk.update;

public class NameUrlPair {
    private String url;
    private String name;

    public NameUrlPair(String name, String url){
        this.name = name;
        this.url = url;
    }


    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    public void setName(String name){
        this.name = name;
    }
}

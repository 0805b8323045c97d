// TEMPORARY placeholder for src/main/java/com/welnonor/net/service/entity/things/Things.java,
// which the alarm-cloud work (issue 4) brings into the build: SiteBean's SiteACDeviceBean names
// it. Only the members SiteACDeviceBean reads. Delete this file when Things.java leaves the
// <excludes> of pom.xml.
package com.welnonor.net.service.entity.things;

import java.io.Serializable;

public class Things implements Serializable {
    private String tid;
    private String name;
    private boolean online;

    public String getTid() { return tid; }

    public String getName() { return name; }

    public boolean isOnline() { return online; }
}

// Stand-in for the communicator host program (not rebuilt here): its service of localised strings.
package org.jitsi.service.resources;

public interface ResourceService
{
    String getI18NString(String key);
}

// Stand-in for the communicator host program (not rebuilt here): its settings window.
package net.java.dalvinix.communicator.service.gui;

public interface ConfigurationContainer
{
    /** Selects the tab whose localised title is given. */
    void setSelected(String tabTitle);
    void setVisible(boolean visible);
}

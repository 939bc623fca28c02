/* Stand-in for Paper's io.papermc.paper.configuration.PaperConfigurations, a server class whose presence marks a
 * Paper server (the plug-in probes it by name). */
package io.papermc.paper.configuration;

public final class PaperConfigurations {
    private PaperConfigurations() {}
}

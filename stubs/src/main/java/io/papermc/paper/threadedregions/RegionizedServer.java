/* Stand-in for Folia's io.papermc.paper.threadedregions.RegionizedServer, a server class whose presence marks a
 * Folia server; the stand-in plugin class loader hides it unless the runner presents Folia (--folia). */
package io.papermc.paper.threadedregions;

public final class RegionizedServer {
    private RegionizedServer() {}
}

// Stand-in for Folia's API.
package io.papermc.paper.threadedregions;

/** Present on a Folia server only; the stand-in server hides it from plug-ins unless it runs as Folia. */
public final class RegionizedServer {
}

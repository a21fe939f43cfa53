/*
 * Stand-in for Folia's RegionizedServer: an empty marker. Its presence on the class path is what
 * ClearLaggg and the stand-in server take as "this is Folia". Compiled into target/folia-classes
 * only, for the folia tests and the folia profile; it never reaches target/classes or the jar.
 */
package io.papermc.paper.threadedregions;

public final class RegionizedServer {
    private RegionizedServer() {
    }
}

/* Stand-in for Bukkit's org.bukkit.permissions.ServerOperator (host API for building and running the plug-in without a server). */
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();

    void setOp(boolean value);
}

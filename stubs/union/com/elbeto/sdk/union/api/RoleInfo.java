/*
 * Stand-in for the union SDK host's role report (the host program can't be had here): a plain
 * value that the host hands to the plug-in's onReportRoleInfo(RoleInfo).
 */
package com.elbeto.sdk.union.api;

public class RoleInfo {
    private final String type;
    private final String serverId;
    private final String serverName;
    private final String roleId;
    private final String roleName;
    private final String roleLevel;
    private final String rolePower;

    public RoleInfo(String type, String serverId, String serverName, String roleId, String roleName,
                    String roleLevel, String rolePower) {
        this.type = type;
        this.serverId = serverId;
        this.serverName = serverName;
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.rolePower = rolePower;
    }

    public String getType() {
        return type;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public String getRolePower() {
        return rolePower;
    }
}

/*
 * Plain holder for a game role's server, identity, progress and currency values, one getter and
 * setter per field with no checks or conversion between them.
 */
package com.ixtalor.sdk.data;

/**
 * Role info the game reports; every value is sent as text under its lower-case key.
 */
public class RoleBody {
    /**
     * Every field starts null and reads back null until its setter runs.
     */
    private String serverId; // 区服ID
    private String serverName; // 区服名称
    private String roleId; // 角色ID
    private String roleName; // 角色名称
    /**
     * Numeric-looking values such as this level are kept as strings, so the caller formats them,
     * for example level 45 stored as "45".
     */
    private String roleLevel; // 角色等级
    private String roleVipLevel; // 角色VIP等级
    /**
     * Gold and diamond are held apart, so a game with only one currency can leave the other null.
     */
    private String roleGold; // 角色元宝
    private String roleDiamond; // 角色钻石
    private String roleProfession; // 角色职业
    private String reincarnationLevel; // 转生等级
    /**
     * Combat power is text too, which keeps very large values intact without any int or long
     * limit.
     */
    private String combat; // 角色战斗力
    /**
     * Free text for anything the other fields do not cover; its content is up to the caller.
     */
    private String extend; // 扩展信息

    public String getServerId() {
        return serverId;
    }

    /**
     * Setters store the argument as given, with no trimming, so an empty string stays empty rather
     * than becoming null.
     */
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getRoleVipLevel() {
        return roleVipLevel;
    }

    public void setRoleVipLevel(String roleVipLevel) {
        this.roleVipLevel = roleVipLevel;
    }

    public String getRoleGold() {
        return roleGold;
    }

    public void setRoleGold(String roleGold) {
        this.roleGold = roleGold;
    }

    public String getRoleDiamond() {
        return roleDiamond;
    }

    public void setRoleDiamond(String roleDiamond) {
        this.roleDiamond = roleDiamond;
    }

    public String getRoleProfession() {
        return roleProfession;
    }

    public void setRoleProfession(String roleProfession) {
        this.roleProfession = roleProfession;
    }

    public String getReincarnationLevel() {
        return reincarnationLevel;
    }

    public void setReincarnationLevel(String reincarnationLevel) {
        this.reincarnationLevel = reincarnationLevel;
    }

    public String getCombat() {
        return combat;
    }

    public void setCombat(String combat) {
        this.combat = combat;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }
}

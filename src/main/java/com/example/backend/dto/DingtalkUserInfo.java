/*
 * Mutable bean holding one user's name, userid, unionid, sys and sysLevel, filled and read only
 * through plain getters and setters.
 */
package com.example.backend.dto;

public class DingtalkUserInfo {
    private String name;
    private String userid;
    private String unionid;
    /**
     * A Boolean rather than a boolean, so a value that was never set stays null, whereas the
     * primitive sysLevel stays 0.
     */
    private Boolean sys;
    private int sysLevel;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getUserid() { return userid; }
    public void setUserid(String userid) { this.userid = userid; }
    public String getUnionid() { return unionid; }
    public void setUnionid(String unionid) { this.unionid = unionid; }
    public Boolean getSys() { return sys; }
    public void setSys(Boolean sys) { this.sys = sys; }
    public int getSysLevel() { return sysLevel; }
    public void setSysLevel(int sysLevel) { this.sysLevel = sysLevel; }
}

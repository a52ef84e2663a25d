/*
 * Holds one server's settings as a plain mutable object, which DataManager copies to and from its
 * table row.
 */
package com.lanbeza.urmetwebserver.data;

/**
 * A saved alarm-panel web server. The id is 0 until DataManager saves it; user name and password
 * are "" when none is saved.
 */
public class Server {

    public enum ELoggedInStatus { NotLoggedIn, LoggedIn }

    /**
     * Zero until DataManager inserts the row; saveServer treats 0 as a request to insert.
     */
    private long id;
    private String name;
    private String domain;
    private String ipAddress;
    private String preferredNetwork;
    /**
     * The "" defaults match what the setters store for null, so username and password are never
     * null.
     */
    private String username = "";
    private String password = "";
    /**
     * Only ever switched to true here; DataManager sets it when it loads a row that has it.
     */
    private boolean doNotAskAgain;
    /**
     * A new server starts logged out.
     */
    private ELoggedInStatus loggedIn = ELoggedInStatus.NotLoggedIn;

    public long getId() {
        return id;
    }

    /**
     * Package-private, so only code in the data package, such as DataManager, assigns ids.
     */
    void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getPreferredNetwork() {
        return preferredNetwork;
    }

    public void setPreferredNetwork(String preferredNetwork) {
        this.preferredNetwork = preferredNetwork;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username == null ? "" : username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password == null ? "" : password;
    }

    public boolean getDoNotAskAgain() {
        return doNotAskAgain;
    }

    public void setDoNotAskAgain() {
        doNotAskAgain = true;
    }

    public ELoggedInStatus getLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(ELoggedInStatus loggedIn) {
        this.loggedIn = loggedIn;
    }
}

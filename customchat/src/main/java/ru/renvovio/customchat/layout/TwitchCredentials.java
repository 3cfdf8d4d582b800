/*
 * Immutable login data for a chat connection: channel, user login and OAuth token. The constructor
 * turns null into empty strings. Equality and hash cover all three fields, the token included, so
 * two instances with the same values compare equal.
 */
package ru.renvovio.customchat.layout;

import java.util.Objects;

public final class TwitchCredentials {
    public final String channelLogin;
    public final String usernameLogin;
    public final String oauthToken;

    /**
     * Values are stored as given except that null becomes empty; nothing is trimmed or lowercased
     * here.
     */
    public TwitchCredentials(String channelLogin, String usernameLogin, String oauthToken) {
        this.channelLogin = channelLogin == null ? "" : channelLogin;
        this.usernameLogin = usernameLogin == null ? "" : usernameLogin;
        this.oauthToken = oauthToken == null ? "" : oauthToken;
    }

    public String getChannelLogin() {
        return channelLogin;
    }

    public String getUsernameLogin() {
        return usernameLogin;
    }

    public String getOauthToken() {
        return oauthToken;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TwitchCredentials other)) {
            return false;
        }
        return Objects.equals(channelLogin, other.channelLogin)
                && Objects.equals(usernameLogin, other.usernameLogin)
                && Objects.equals(oauthToken, other.oauthToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(channelLogin, usernameLogin, oauthToken);
    }
}

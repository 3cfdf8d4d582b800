/*
 * Holds a state string and an error string, storing null as an empty string; the one-argument
 * constructor leaves the error empty.
 */
package ru.renvovio.customchat.layout;

public final class ResultState {
    public final String state;
    public final String error;

    public ResultState(String state) {
        this(state, "");
    }

    public ResultState(String state, String error) {
        this.state = state == null ? "" : state;
        this.error = error == null ? "" : error;
    }

    public String getState() {
        return state;
    }

    public String getError() {
        return error;
    }
}

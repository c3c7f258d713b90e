// Stand-in for com.downloader.Error (PRDownloader), which no registry serves: why a download
// failed, either the server's answer or a connection or file problem.
package com.downloader;

public class Error {
    private final boolean serverError;
    private final boolean connectionError;
    private final String message;

    Error(boolean serverError, boolean connectionError, String message) {
        this.serverError = serverError;
        this.connectionError = connectionError;
        this.message = message;
    }

    @Override
    public String toString() {
        return "Error{serverError=" + serverError + ", connectionError=" + connectionError
                + ", message=" + message + "}";
    }
}

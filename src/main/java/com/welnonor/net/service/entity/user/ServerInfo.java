/*
 * Holds the default port for downloading jpg images. The field uses an underscore name while its
 * accessors use camel case.
 */
package com.welnonor.net.service.entity.user;

public class ServerInfo {

    private int default_jpg_download_port;

    public int getDefaultJpgDownloadPort() {
        return default_jpg_download_port;
    }

    public void setDefaultJpgDownloadPort(int defaultJpgDownloadPort) {
        default_jpg_download_port = defaultJpgDownloadPort;
    }

}

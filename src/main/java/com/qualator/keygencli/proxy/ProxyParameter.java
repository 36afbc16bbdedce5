/*
 * Inputs to one key-generation run: network name, report-zip password and output folder.
 */
package com.qualator.keygencli.proxy;

import lombok.Data;

@Data
public class ProxyParameter {
    private String network;
    private String password;
    private String outputDirectory;
}

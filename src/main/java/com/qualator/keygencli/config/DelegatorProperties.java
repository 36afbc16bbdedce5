/*
 * Spring binds "delegator.*" properties onto these fields through Lombok-generated setters, and
 * main reads the defaults from this bean.
 */
package com.qualator.keygencli.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@Data
@ConfigurationProperties(prefix = "delegator")
public class DelegatorProperties {

    private String serverUrl;

    private String serverTestnetUrl;

    private String reportFilePrefix;

    private String resolverTestnetUrl;

    private String resolverMainnetUrl;

    private String defaultNetwork;

    private String defaultPassword;

    /**
     * Falls back to the JVM's working directory when no delegator output directory property is
     * set.
     */
    private String defaultOutputDirectory = System.getProperty("user.dir");

}

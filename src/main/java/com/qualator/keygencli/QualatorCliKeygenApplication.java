/*
 * Starts the Spring context, then uses the DelegatorProperties bean both for option help text and
 * as fallback values while parsing the command line with Commons CLI. If help is requested, or
 * parsing fails, main returns without further work. Otherwise the network, password and output
 * directory values are each taken from the command line when present, else from the properties.
 * They are copied into a ProxyParameter and passed to the QualatorSdkFileWrapper bean's
 * createAndRegister.
 */
package com.qualator.keygencli;

import com.qualator.keygencli.config.DelegatorProperties;
import com.qualator.keygencli.proxy.QualatorSdkFileWrapper;
import com.qualator.keygencli.proxy.ProxyParameter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication
public class QualatorCliKeygenApplication {

    private static final Logger log = LoggerFactory.getLogger(QualatorCliKeygenApplication.class);

    public static void main(String[] args) throws Exception {

        // The context must be running before parsing, because makeOptions reads default values
        // from the properties bean.
        ConfigurableApplicationContext applicationContext =
                SpringApplication.run(QualatorCliKeygenApplication.class, args);
        DelegatorProperties delegatorProperties = applicationContext.getBean(DelegatorProperties.class);
        CommandLineParser parser = new DefaultParser();
        CommandLine line;
        try {
            // parse the command line arguments
            Options options = makeOptions(delegatorProperties);
            line = parser.parse(options, args);
            // Help is detected only when an argument is exactly "-h" or "--help", and it returns
            // before any of the other options are applied.
            for (String arg : args) {
                if (line.hasOption(arg)) {
                    if (arg.equals("-h") || arg.equals("--help")) {
                        HelpFormatter formatter = new HelpFormatter();
                        formatter.setWidth(128);
                        formatter.printHelp("--help", options);
                        return;
                    }
                }
            }
        } catch (ParseException e) {
            // An unrecognised option or an option missing its argument ends up here, and main
            // returns without calling createAndRegister.
            log.error("Parsing failed.  Reason: {}", e.getMessage(), e);
            return;
        }

        // network
        String network = delegatorProperties.getDefaultNetwork();
        // For example, "-n testnet" sets network to "testnet", while omitting the option keeps the
        // configured defaultNetwork; the same override pattern follows for password and output.
        if (line.hasOption("network") && line.getOptionValue("network") != null) {
            log.info("###### network : {}", line.getOptionValue("network"));
            network = line.getOptionValue("network");
        }

        // store password
        String password = delegatorProperties.getDefaultPassword();
        if (line.hasOption("password") && line.getOptionValue("password") != null) {
            // Only a placeholder is logged, so the supplied password never reaches the log.
            log.info("###### password : [PROTECTED]");
            password = line.getOptionValue("password");
        }

        // report absolute output directory
        String outputDirectory = delegatorProperties.getDefaultOutputDirectory();
        if (line.hasOption("output") && line.getOptionValue("output") != null) {
            log.info("###### output : {}", line.getOptionValue("output"));
            outputDirectory = line.getOptionValue("output");
        }

        // The wrapper is fetched as a Spring bean, so it receives its own dependencies from the
        // context rather than from main.
        QualatorSdkFileWrapper process = applicationContext.getBean(QualatorSdkFileWrapper.class);

        ProxyParameter parameter = new ProxyParameter();
        parameter.setNetwork(network);
        parameter.setPassword(password);
        parameter.setOutputDirectory(outputDirectory);

        log.info("start key generation and register process.");

        process.createAndRegister(parameter);
    }

    /**
     * Builds the four options: a help flag, plus output, password and network, each of which takes
     * one argument. The password and network descriptions include the configured defaults, so the
     * help text matches the fallback values main applies.
     */
    private static Options makeOptions(DelegatorProperties properties) {
        Options options = new Options();
        options.addOption("h", "help", false, "show command list")
                .addOption(Option.builder("o")
                        .longOpt("output")
                        .argName("inputYourOutputDirectory")
                        .hasArg()
                        .desc("report output absolute directory path.\nex) \"/var/log\". default: your current directory")
                        .build())
                .addOption(Option.builder("p")
                        .longOpt("password")
                        .argName("inputYourPassword")
                        .hasArg()
                        .desc("password to encrypt for zip. default: " + properties.getDefaultPassword())
                        .build())
                .addOption(Option.builder("n")
                        .longOpt("network")
                        .argName("mainnet or testnet")
                        .hasArg()
                        .desc("default: " + properties.getDefaultNetwork())
                        .build());
        return options;
    }

}

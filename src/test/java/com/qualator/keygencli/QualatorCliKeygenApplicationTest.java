package com.qualator.keygencli;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.qualator.keygencli.stubnode.StandInNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * Runs the program's main as a user starts it, with the delegator settings pointed at a stand-in
 * node on a free port.
 */
@ExtendWith(OutputCaptureExtension.class)
class QualatorCliKeygenApplicationTest {

    private static StandInNode node;

    @TempDir
    Path outputDirectory;

    @BeforeAll
    static void startNode() throws Exception {
        node = new StandInNode(0);
        String url = "http://localhost:" + node.getPort();
        System.setProperty("delegator.server-url", url + "/mainnet");
        System.setProperty("delegator.server-testnet-url", url + "/testnet");
        System.setProperty("delegator.resolver-mainnet-url", url + "/mainnet/resolver/");
        System.setProperty("delegator.resolver-testnet-url", url + "/testnet/resolver/");
    }

    @AfterAll
    static void stopNode() {
        node.stop();
        for (String name : new String[] {"server-url", "server-testnet-url", "resolver-mainnet-url", "resolver-testnet-url"}) {
            System.clearProperty("delegator." + name);
        }
    }

    @Test
    void helpPrintsOptionsWithConfiguredDefaultsAndWritesNoReport(CapturedOutput output) throws Exception {
        QualatorCliKeygenApplication.main(new String[] {"-o", outputDirectory.toString(), "-h"});

        assertThat(output.getOut()).contains("-h,--help", "-o,--output", "-p,--password", "-n,--network",
                "default: mainnet", "password to encrypt for zip. default: qualator");
        assertThat(outputDirectory).isEmptyDirectory();
    }

    @Test
    void networkWithoutValueIsLoggedAndWritesNoReport(CapturedOutput output) throws Exception {
        QualatorCliKeygenApplication.main(new String[] {"-o", outputDirectory.toString(), "-n"});

        assertThat(output).contains("Parsing failed.  Reason: Missing argument for option: n");
        assertThat(outputDirectory).isEmptyDirectory();
    }

    @Test
    void mainnetRunWritesPasswordProtectedReportOfSuccess() throws Exception {
        QualatorCliKeygenApplication.main(new String[] {"-p", "secret", "-o", outputDirectory.toString()});

        File zip = onlyZip();
        assertThatThrownBy(() -> new ZipFile(zip, "wrong".toCharArray()).extractAll(outputDirectory.resolve("wrong").toString()))
                .isInstanceOf(ZipException.class);
        String report = report(zip, "secret");
        assertThat(report).containsPattern("\\* DID: did:meta:[0-9a-f]{64}\\n")
                .containsPattern("\\* address: 0x[0-9a-f]{40}\\n")
                .containsPattern("META_ID 등록 트랜잭션 해시: 0x[0-9a-f]{64}\\n")
                .containsPattern("퍼블릭키 등록 트랜잭션 해시: 0x[0-9a-f]{64}\\n")
                .contains("퍼블릭키 등록 검증결과: success", "JWT sign/verify 테스트 결과: success");
    }

    @Test
    void testnetInAnyCaseRegistersAndResolvesOnTestnet() throws Exception {
        QualatorCliKeygenApplication.main(new String[] {"-n", "Testnet", "-p", "secret", "-o", outputDirectory.toString()});

        assertThat(report(onlyZip(), "secret")).containsPattern("\\* DID: did:meta:testnet:[0-9a-f]{64}\\n")
                .contains("퍼블릭키 등록 검증결과: success", "JWT sign/verify 테스트 결과: success");
    }

    @Test
    void resolverHttpErrorStillWritesReportOfFailure() throws Exception {
        String resolverUrl = System.getProperty("delegator.resolver-mainnet-url");
        System.setProperty("delegator.resolver-mainnet-url", resolverUrl.replace("/resolver/", "/unknown/"));
        try {
            QualatorCliKeygenApplication.main(new String[] {"-p", "secret", "-o", outputDirectory.toString()});
        } finally {
            System.setProperty("delegator.resolver-mainnet-url", resolverUrl);
        }

        assertThat(report(onlyZip(), "secret")).contains("* DID: did:meta:", "퍼블릭키 등록 검증결과: failure");
    }

    private File onlyZip() {
        File[] files = outputDirectory.toFile().listFiles();
        assertThat(files).hasSize(1);
        assertThat(files[0].getName()).startsWith("QUALATOR-KEY-GENERATION-REPORT-").endsWith(".zip");
        return files[0];
    }

    private String report(File zip, String password) throws Exception {
        Path extracted = outputDirectory.resolve("extracted");
        new ZipFile(zip, password.toCharArray()).extractAll(extracted.toString());
        return Files.readString(Files.list(extracted).findFirst().orElseThrow(), StandardCharsets.UTF_8);
    }

}

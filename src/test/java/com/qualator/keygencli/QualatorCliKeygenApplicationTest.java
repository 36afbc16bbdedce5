/*
 * Runs the key generator's main once per test, as a user would, and checks the encrypted report it
 * leaves in that test's own temporary directory. A StandInNode and a second HttpServer,
 * faultyNode, are started once for the whole class. Their URLs go into the delegator.* system
 * properties so that main talks to them, and stopNode clears those properties again. Failure tests
 * swap one property for a single run through runMainnetWith, so each test starts from the same
 * settings. A run that gets past option parsing should leave exactly one zip, which onlyZip finds
 * and report then opens.
 */
package com.qualator.keygencli;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.qualator.keygencli.stubnode.StandInNode;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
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
    /** Answers GET as a resolver whose document has no key, and POST as the node, but eth_call with an error. */
    private static HttpServer faultyNode;

    @TempDir
    Path outputDirectory;

    @BeforeAll
    static void startNode() throws Exception {
        // Port 0 makes the OS choose a free port, and getPort returns the port actually bound, so
        // the URLs below can only be built after the node has started.
        node = new StandInNode(0);
        String url = "http://localhost:" + node.getPort();
        // Both networks share one server and are told apart by the first path segment. The
        // resolver URLs end in /resolver/ because StandInNode takes the DID as the path segment
        // after it.
        System.setProperty("delegator.server-url", url + "/mainnet");
        System.setProperty("delegator.server-testnet-url", url + "/testnet");
        System.setProperty("delegator.resolver-mainnet-url", url + "/mainnet/resolver/");
        System.setProperty("delegator.resolver-testnet-url", url + "/testnet/resolver/");
        faultyNode = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        faultyNode.createContext("/", exchange -> {
            // The body is read once, before the branch, because both the eth_call check and the
            // forwarding need it.
            byte[] request = exchange.getRequestBody().readAllBytes();
            byte[] answer;
            // Any GET counts as a resolver lookup, whatever DID it names.
            if (exchange.getRequestMethod().equals("GET")) {
                answer = "{\"didDocument\":{\"publicKey\":[]}}".getBytes(StandardCharsets.UTF_8);
            } else if (new String(request, StandardCharsets.UTF_8).contains("eth_call")) {
                answer = "{\"jsonrpc\":\"2.0\",\"id\":1,\"error\":{\"code\":-32000,\"message\":\"execution reverted\"}}"
                        .getBytes(StandardCharsets.UTF_8);
            } else {
                // Any other POST is forwarded unchanged to node at the same path. Identity
                // creation, key registration and receipts therefore still work on node's chain,
                // and only eth_call fails.
                HttpURLConnection connection = (HttpURLConnection) URI.create(url + exchange.getRequestURI()).toURL().openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.getOutputStream().write(request);
                answer = connection.getInputStream().readAllBytes();
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // Every answer gets HTTP 200, so failures show up only inside the JSON body. The
            // length is sent first, then the body is written in one piece.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        faultyNode.start();
    }

    @AfterAll
    static void stopNode() {
        node.stop();
        faultyNode.stop(0);
        // These are the four names set in startNode. Clearing them keeps later test classes in the
        // same JVM from inheriting URLs of stopped servers.
        for (String name : new String[] {"server-url", "server-testnet-url", "resolver-mainnet-url", "resolver-testnet-url"}) {
            System.clearProperty("delegator." + name);
        }
    }

    @Test
    void helpPrintsOptionsWithConfiguredDefaultsAndWritesNoReport(CapturedOutput output) throws Exception {
        // -o is given only so that there is a directory to check for emptiness. -h is expected to
        // print usage and stop before any key is made.
        QualatorCliKeygenApplication.main(new String[] {"-o", outputDirectory.toString(), "-h"});

        assertThat(output.getOut()).contains("-h,--help", "-o,--output", "-p,--password", "-n,--network",
                "default: mainnet", "password to encrypt for zip. default: qualator");
        assertThat(outputDirectory).isEmptyDirectory();
    }

    @Test
    void networkWithoutValueIsLoggedAndWritesNoReport(CapturedOutput output) throws Exception {
        // -n comes last, so it has no value and parsing fails. The whole captured output is
        // checked, not just getOut, so the message may be on either stream.
        QualatorCliKeygenApplication.main(new String[] {"-o", outputDirectory.toString(), "-n"});

        assertThat(output).contains("Parsing failed.  Reason: Missing argument for option: n");
        assertThat(outputDirectory).isEmptyDirectory();
    }

    @Test
    void mainnetRunWritesPasswordProtectedReportOfSuccess() throws Exception {
        // No -n is given, so the run uses the default network, mainnet.
        QualatorCliKeygenApplication.main(new String[] {"-p", "secret", "-o", outputDirectory.toString()});

        File zip = onlyZip();
        // Extracting with the wrong password has to throw, which shows the entry is encrypted and
        // not just stored.
        assertThatThrownBy(() -> new ZipFile(zip, "wrong".toCharArray()).extractAll(outputDirectory.resolve("wrong").toString()))
                .isInstanceOf(ZipException.class);
        String report = report(zip, "secret");
        // The patterns pin down the shapes: the DID is did:meta: plus 64 lowercase hex digits, the
        // address is 0x plus 40, and each transaction hash is 0x plus 64.
        assertThat(report).containsPattern("\\* DID: did:meta:[0-9a-f]{64}\\n")
                .containsPattern("\\* address: 0x[0-9a-f]{40}\\n")
                .containsPattern("META_ID 등록 트랜잭션 해시: 0x[0-9a-f]{64}\\n")
                .containsPattern("퍼블릭키 등록 트랜잭션 해시: 0x[0-9a-f]{64}\\n")
                .contains("퍼블릭키 등록 검증결과: success", "JWT sign/verify 테스트 결과: success");
    }

    @Test
    void testnetInAnyCaseRegistersAndResolvesOnTestnet() throws Exception {
        // The capital T checks that the network value is matched regardless of case. The DID then
        // carries testnet: after did:meta:.
        QualatorCliKeygenApplication.main(new String[] {"-n", "Testnet", "-p", "secret", "-o", outputDirectory.toString()});

        assertThat(report(onlyZip(), "secret")).containsPattern("\\* DID: did:meta:testnet:[0-9a-f]{64}\\n")
                .contains("퍼블릭키 등록 검증결과: success", "JWT sign/verify 테스트 결과: success");
    }

    @Test
    void resolverHttpErrorStillWritesReportOfFailure() throws Exception {
        String resolverUrl = System.getProperty("delegator.resolver-mainnet-url");
        // Replacing /resolver/ with /unknown/ makes StandInNode answer 404 to every lookup,
        // because its third path segment must be resolver. Registration still goes to the working
        // proxy.
        runMainnetWith("delegator.resolver-mainnet-url", resolverUrl.replace("/resolver/", "/unknown/"));

        assertThat(report(onlyZip(), "secret")).contains("* DID: did:meta:", "퍼블릭키 등록 검증결과: failure");
    }

    @Test
    void resolverDocumentWithoutKeyStillWritesReportOfFailure() throws Exception {
        // faultyNode answers every lookup with a document that has no key, so only the check fails
        // while registration succeeds.
        runMainnetWith("delegator.resolver-mainnet-url", "http://localhost:" + faultyNode.getAddress().getPort() + "/");

        assertThat(report(onlyZip(), "secret")).contains("* DID: did:meta:", "퍼블릭키 등록 검증결과: failure");
    }

    @Test
    void einLookupFailureStillWritesReportWithTheKey() throws Exception {
        // Proxy calls and receipts are forwarded to node, but the EIN lookup's eth_call gets an
        // error. The report is still expected, holding the private key and an empty metaId.
        runMainnetWith("delegator.server-url", "http://localhost:" + faultyNode.getAddress().getPort() + "/mainnet");

        assertThat(report(onlyZip(), "secret")).containsPattern("\\* privateKeyHex: [0-9a-f]{64}\\n")
                .contains("* metaId: \n", "퍼블릭키 등록 검증결과: failure");
    }

    private void runMainnetWith(String property, String value) throws Exception {
        // The property is restored in finally, so a run that throws still leaves the settings
        // unchanged for the other tests.
        String saved = System.getProperty(property);
        System.setProperty(property, value);
        try {
            QualatorCliKeygenApplication.main(new String[] {"-p", "secret", "-o", outputDirectory.toString()});
        } finally {
            System.setProperty(property, saved);
        }
    }

    private File onlyZip() {
        // Each test has its own @TempDir, so the zip should be the only file in it. This must run
        // before report, which adds an extracted folder.
        File[] files = outputDirectory.toFile().listFiles();
        assertThat(files).hasSize(1);
        assertThat(files[0].getName()).startsWith("QUALATOR-KEY-GENERATION-REPORT-").endsWith(".zip");
        return files[0];
    }

    private String report(File zip, String password) throws Exception {
        Path extracted = outputDirectory.resolve("extracted");
        // The zip is expected to hold a single entry, the report, and it is read as UTF-8.
        new ZipFile(zip, password.toCharArray()).extractAll(extracted.toString());
        return Files.readString(Files.list(extracted).findFirst().orElseThrow(), StandardCharsets.UTF_8);
    }

}
